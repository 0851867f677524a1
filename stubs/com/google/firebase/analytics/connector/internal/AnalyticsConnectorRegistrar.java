// Stand-in for the outside app-services library's registrar of the analytics connector
// component: its factory lambda makes the connector from the container's application context.
package com.google.firebase.analytics.connector.internal;

import android.content.Context;

import app.components.ComponentContainer;

public final class AnalyticsConnectorRegistrar {
    private AnalyticsConnectorRegistrar() {
    }

    public static Object _lambda$getComponents$0(ComponentContainer container) {
        return new Connector(container.get(Context.class));
    }

    /**
     * The analytics connector: the application context it reports through.
     */
    public static final class Connector {
        public final Context context;

        public Connector(Context context) {
            this.context = context;
        }
    }
}
