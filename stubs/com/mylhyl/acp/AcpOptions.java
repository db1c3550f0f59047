/*
 * Stand-in for com.mylhyl:acp, which no registry here serves: the permissions one request asks for.
 */
package com.mylhyl.acp;

import android.content.Context;

/**
 * Keeps only the permissions; the library's builder also sets dialog texts.
 */
public class AcpOptions {
    private final String[] permissions;

    private AcpOptions(String[] permissions) {
        this.permissions = permissions;
    }

    String[] getPermissions() {
        return permissions;
    }

    public static class Builder {
        private String[] permissions = new String[0];

        public Builder(Context context) {
        }

        public Builder setPermissions(String... permissions) {
            this.permissions = permissions;
            return this;
        }

        public AcpOptions build() {
            return new AcpOptions(permissions);
        }
    }
}
