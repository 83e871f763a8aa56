/*
 * Holds the active portal slot in a value subject seeded from stored settings and writes changes
 * back. The subscription persists each new value and skips a repeat of the previous one.
 */
package com.brivirex.sdk.portal.otaupdate;

import com.brivirex.sdk.internal.observers.ConsumerObservers;
import com.brivirex.sdk.internal.storage.KeyValueRepository;
import com.brivirex.sdk.internal.subjects.ValueSubject;

public class PortalVariantRepository {

    public final ValueSubject<PortalVariant> variantState;

    public PortalVariantRepository(final KeyValueRepository settings) {
        // The default passed here is null, which fromValue turns into EMBEDDED.
        PortalVariant current = PortalVariant.fromValue(settings.getString("candlestick.sdk.active-portal", null));
        variantState = ValueSubject.createDefault(current);
        variantState.asObservable().distinctUntilChanged().map(PortalVariant::getValue)
                .subscribe(ConsumerObservers.of(s ->
                        settings.setString("candlestick.sdk.active-portal", s)));
    }

    public PortalVariant getActivePortal() {
        return variantState.getValue();
    }

    public void setActivePortal(PortalVariant variant) {
        variantState.onNext(variant);
    }
}
