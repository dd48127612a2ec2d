/*
 * Builds a display name from first and last name under one of three format codes. The SeniorInfo
 * and WorkerInfo overloads pass their own fields and format to the string version.
 */
package com.selvezo.dsc.json;

public final class DisplayUtils {

  private static final int FORMAT_LASTNAME_FIRST = 0;
  private static final int FORMAT_FIRSTNAME_FIRST = 1;
  private static final int FORMAT_FIRSTNAME_LAST = 2;

  private DisplayUtils() {
  }

  /**
   * A null senior throws NullPointerException here.
   */
  public static String getDisplayName(SeniorInfo senior) {
    return getDisplayName(senior.getFirstName(), senior.getLastName(), senior.getDisplayFormat());
  }

  public static String getDisplayName(WorkerInfo worker) {
    return getDisplayName(worker.getFirstName(), worker.getLastName(), worker.getDisplayFormat());
  }

  /**
   * Example with "Ann" and "Lee": format 0 gives "LeeAnn" with no separator, 1 gives "Ann Lee",
   * and 2 or any other code gives "Lee, Ann". String concatenation turns a null name into "null".
   */
  public static String getDisplayName(String firstName, String lastName, int format) {
    String fullName;
    switch (format) {
      case FORMAT_LASTNAME_FIRST:
        fullName = lastName + firstName;
        break;
      case FORMAT_FIRSTNAME_FIRST:
        fullName = firstName + " " + lastName;
        break;
      case FORMAT_FIRSTNAME_LAST:
      default:
        fullName = lastName + ", " + firstName;
        break;
    }
    return fullName;
  }
}
