/*
 * Routes a successful address lookup to onSuccessAddresses. onFailure stays abstract, so each
 * subclass handles failure itself.
 */
package ru.alrafen.istudioshop.net.map_address;

import android.app.Activity;

import ru.alrafen.istudioshop.net.Receiver;

public abstract class AddressReceiver implements Receiver<AddressResponse> {

    public AddressReceiver(Activity activity) {
    }

    public abstract void onSuccessAddresses(AddressResponse result);

    @Override
    public void onSuccess(AddressResponse result) {
        onSuccessAddresses(result);
    }
}
