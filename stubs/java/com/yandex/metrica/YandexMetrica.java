// Stand-in for the AppMetrica (Yandex Metrica) analytics SDK, a hosted service: it keeps the
// configuration it is activated with and sends nothing.
package com.yandex.metrica;

import android.app.Application;
import android.content.Context;

public final class YandexMetrica {

    private static YandexMetricaConfig config;
    private static Application trackedApplication;

    private YandexMetrica() {
    }

    public static void activate(Context context, YandexMetricaConfig yandexMetricaConfig) {
        config = yandexMetricaConfig;
    }

    public static void enableActivityAutoTracking(Application application) {
        trackedApplication = application;
    }
}
