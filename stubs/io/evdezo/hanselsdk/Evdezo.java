package io.evdezo.hanselsdk;

/**
 * Stand-in for the Evdezo nudge SDK's entry point (no registry serves it): getUser() gives the one
 * user, which keeps the id it is given.
 */
public class Evdezo {
    private static final User user = new User();

    public static User getUser() {
        return user;
    }

    public static class User {
        public String userId;

        public void setUserId(String userId) {
            this.userId = userId;
        }
    }
}
