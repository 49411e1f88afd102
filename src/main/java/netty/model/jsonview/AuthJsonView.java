/*
 * Declares an empty Default class nested in AuthJsonView; neither class has members.
 */
package netty.model.jsonview;

public class AuthJsonView {
    public static class Default {
    }
}
