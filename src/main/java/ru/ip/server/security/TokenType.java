/*
 * Gives each token kind its own expiry rule, returned as epoch milliseconds. Web tokens end at the
 * user's password expiration date when one is set, and otherwise 14 days from now. Mobile and
 * system tokens last ten 365-day years.
 */
package ru.ip.server.security;

public enum TokenType {

    WEB {
        @Override
        public Long getExpirationTime(User user) {
            if (user != null && user.getPasswordExpirationDate() != null)
                return user.getPasswordExpirationDate().getTime();
            // 1000L * 60 * 60 * 24 * 14 is 1,209,600,000 ms, which is 14 days. The L suffix keeps
            // the multiplication in long arithmetic.
            return System.currentTimeMillis() + 1000L * 60 * 60 * 24 * 14;
        }
    },

    MOBILE {
        @Override
        public Long getExpirationTime(User user) {
            // The long literals keep ten years, 315,360,000,000 ms, from overflowing int
            // arithmetic.
            return System.currentTimeMillis() + 1000L * 60 * 60 * 24 * 365L * 10;
        }
    },

    SYSTEM {
        @Override
        public Long getExpirationTime(User user) {
            return System.currentTimeMillis() + 1000L * 60 * 60 * 24 * 365L * 10;
        }
    };
    

    public abstract Long getExpirationTime(User user);



}
