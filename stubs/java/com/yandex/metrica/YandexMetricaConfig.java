// Stand-in for the AppMetrica (Yandex Metrica) analytics SDK's configuration: it only keeps what
// the app sets. The placeholder API key stays as the app writes it.
package com.yandex.metrica;

public final class YandexMetricaConfig {

    public final String apiKey;
    public final boolean statisticsSending;
    public final boolean firstActivationAsUpdate;

    private YandexMetricaConfig(Builder builder) {
        apiKey = builder.apiKey;
        statisticsSending = builder.statisticsSending;
        firstActivationAsUpdate = builder.firstActivationAsUpdate;
    }

    public static Builder newConfigBuilder(String apiKey) {
        return new Builder(apiKey);
    }

    public static final class Builder {
        private final String apiKey;
        private boolean statisticsSending;
        private boolean firstActivationAsUpdate;

        private Builder(String apiKey) {
            this.apiKey = apiKey;
        }

        public Builder withStatisticsSending(boolean enabled) {
            statisticsSending = enabled;
            return this;
        }

        public Builder handleFirstActivationAsUpdate(boolean value) {
            firstActivationAsUpdate = value;
            return this;
        }

        public YandexMetricaConfig build() {
            return new YandexMetricaConfig(this);
        }
    }
}
