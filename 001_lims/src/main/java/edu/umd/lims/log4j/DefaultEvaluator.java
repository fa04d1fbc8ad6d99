/*
 * Makes the email appender send only for events at INFO priority or higher, so DEBUG events never
 * trigger sending.
 */
package edu.umd.lims.log4j;

import org.apache.log4j.Priority;
import org.apache.log4j.spi.LoggingEvent;
import org.apache.log4j.spi.TriggeringEventEvaluator;

class DefaultEvaluator implements TriggeringEventEvaluator {

   public boolean isTriggeringEvent(LoggingEvent event) {
     return event.priority.isGreaterOrEqual(Priority.INFO);
   }

}
