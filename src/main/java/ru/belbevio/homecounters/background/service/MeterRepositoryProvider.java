/*
 * Resolves a MeterRepository from a Koin scope when invoked, using the captured scope, qualifier
 * and parameter supplier. NetworkSendService.clearSentMeters builds a fresh lazy around it and
 * reads it at once, with a null qualifier and null parameters, so this lookup runs again on every
 * clear.
 */
package ru.belbevio.homecounters.background.service;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;
import kotlin.jvm.internal.Reflection;

import meters.MeterRepository;

import org.koin.core.qualifier.Qualifier;
import org.koin.core.scope.Scope;

public final class MeterRepositoryProvider extends Lambda implements Function0 {

    final Scope $this_inject;
    final Qualifier $qualifier;
    final Function0 $parameters;

    public MeterRepositoryProvider(Scope scope, Qualifier qualifier, Function0 function0) {
        super(0);
        this.$this_inject = scope;
        this.$qualifier = qualifier;
        this.$parameters = function0;
    }

    @Override
    public final Object invoke() {
        Scope scope = $this_inject;
        Qualifier qualifier = $qualifier;
        Function0 function0 = $parameters;
        return scope
                .get(
                        Reflection.getOrCreateKotlinClass(MeterRepository.class), qualifier, function0);
    }

}
