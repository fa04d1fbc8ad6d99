/*
 * Stand-in for the org.javaldap LDAP server library, which no registry serves: the API types
 * that a backend plug-in uses, with the members edu.umd.lims.aleph.javaldap.BackendAleph calls.
 */
package org.javaldap.ldapv3;

/** An LDAP search filter: its kind and, for an equality match, the attribute and value. */
public class Filter {

  public int choiceId;
  public AttributeValueAssertion equalityMatch;

  /** The filter (attribute=value), or (attribute=*) for a presence test. */
  public static Filter parse(String s) {
    Filter f = new Filter();
    String body = s.trim();
    if (body.startsWith("(") && body.endsWith(")"))
      body = body.substring(1, body.length() - 1);
    int eq = body.indexOf('=');
    String value = body.substring(eq + 1);
    f.equalityMatch = new AttributeValueAssertion();
    f.equalityMatch.attributeDesc = body.substring(0, eq).getBytes();
    f.equalityMatch.assertionValue = value.getBytes();
    f.choiceId = value.equals("*") ? FilterChoiceEnum.present
        : value.indexOf('*') >= 0 ? FilterChoiceEnum.substrings : FilterChoiceEnum.equalityMatch;
    return f;
  }
}
