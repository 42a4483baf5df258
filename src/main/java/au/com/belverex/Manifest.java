/*
 * Exposes this app's custom C2D_MESSAGE permission name as a constant.
 */
package au.com.belverex;

public final class Manifest {
  public static final class permission {
    public static final String C2D_MESSAGE = "au.com.belverex.permission.C2D_MESSAGE";
  }
}
