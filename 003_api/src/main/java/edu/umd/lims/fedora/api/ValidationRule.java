package edu.umd.lims.fedora.api;

import org.apache.log4j.Logger;

/**
 * A simple bean class to model a validation rule
 */
public class ValidationRule {
  static private Logger log = Logger.getLogger(ValidationRule.class);
  
  /**
   * The id of the rule
   */
  private String strRule;

  /**
   * The error text for this rule; if none is set, the rule will be used as the error text
   */
  private String strError;

  /**
   * The element on the form that this rule is validating
   */
  private String strFormElement;

  /**
   * The tab on the form that this rule is validating
   */
  private String strFormTab;

  /**
   * The div on the form that this rule is validating
   */
  private String strFormDiv;

  public String getRule() {
    return this.strRule;
  }
  public void setRule(String strRule) {
    this.strRule = strRule;
  }

  /**
   * Falls back to the rule id when no error text is set, so this returns null only when both are
   * null.
   */
  public String getError() {
    if (strError != null)
      return strError;
    else
      return strRule;
  }
  public void setError(String strError) {
    this.strError = strError;
  }
  
  public String getFormElement() {
    return strFormElement;
  }
  public void setFormElement(String strFormElement) {
    this.strFormElement = strFormElement;
  }
  
  public String getFormTab() {
    return strFormTab;
  }
  public void setFormTab(String strFormTab) {
    this.strFormTab = strFormTab;
  }
  
  public String getFormDiv() {
    return strFormDiv;
  }
  public void setFormDiv(String strFormDiv) {
    this.strFormDiv = strFormDiv;
  }
  
  public String toString() {
    // strFormDiv is never included. Optional fields appear only when they are non-null.
    StringBuffer buf = new StringBuffer();
    buf.append("RULE"+strRule);
    
    if (strError != null)
      buf.append("; ERROR="+strError);
    if (strFormElement != null)
      buf.append("; FORMELEMENT="+strFormElement);
    if (strFormTab != null)
      buf.append("; FORMTAB="+strFormTab);
    return buf.toString();
  }
  
  // Default constructor
  public ValidationRule() {
    // All fields start as null, so getError returns null until a rule or an error is set.
    strRule = null;
    strError = null;
    strFormElement = null;
    strFormTab = null;
    strFormDiv = null;
  }
  
  /**
   * Any argument may be null. A null strError makes getError fall back to strRule.
   */
  public ValidationRule(String strRule, String strError, String strFormElem, String strFormTab, String strFormDiv) {
    this.strRule = strRule;
    this.strError = strError;
    this.strFormElement = strFormElem;
    this.strFormTab = strFormTab;
    this.strFormDiv = strFormDiv;
  }
}
