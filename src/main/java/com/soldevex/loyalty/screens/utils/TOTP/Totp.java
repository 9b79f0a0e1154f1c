/*
 * Passes the secret to Aerogear's Totp together with an Aerogear Clock subclass. That subclass
 * holds one instance of this package's Clock and forwards getCurrentInterval to it, so every code
 * is counted from that clock's interval.
 */
package com.soldevex.loyalty.screens.utils.TOTP;

/**
 * Aerogear's time-based one-time password, counted on this package's Clock (GMT+8 corrected by
 * the cached server time difference) so the code matches the server's.
 */
public class Totp extends org.jboss.aerogear.security.otp.Totp {

    public Totp(String secret) {
        super(secret, new org.jboss.aerogear.security.otp.api.Clock() {
            private final Clock clock = new Clock();

            @Override
            public long getCurrentInterval() {
                return clock.getCurrentInterval();
            }
        });
    }
}
