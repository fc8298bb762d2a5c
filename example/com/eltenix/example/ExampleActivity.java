/*
 * Starts the library in onCreate with the app key and secret key. It then reports one of each kind
 * of data: a user id and profile, a level with a gold balance, gold earned and spent, gems bought,
 * a custom event and a real payment. The last call asks for the buffered events to be sent at once
 * rather than waiting for the event limit.
 */
package com.eltenix.example;

import android.app.Activity;
import android.os.Bundle;

import com.eltenix.core.ElteNix;
import com.eltenix.core.data.consts.Gender;
import com.eltenix.core.data.metrics.aggregated.events.CustomEventParams;

import java.util.HashMap;

/**
 * An app's activity: it starts the library and reports one of each kind of data.
 */
public class ExampleActivity extends Activity {

    public static final String APP_KEY = "example-app-key";
    public static final String SECRET_KEY = "example-secret-key";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ElteNix.init(this, APP_KEY, SECRET_KEY);

        ElteNix.setUserId("player-1");
        ElteNix.getActivePlayer().setGender(Gender.Female);
        ElteNix.getActivePlayer().setAge(27);

        HashMap<String, Integer> balance = new HashMap<String, Integer>();
        balance.put("gold", 100);
        // Level 2 is reported with a balance of 100 gold; a second levelUp with level 2 would be
        // dropped.
        ElteNix.levelUp(2, balance);
        ElteNix.currencyAccrual("gold", 50);
        ElteNix.currencySpent("gold", 30);
        ElteNix.currencyBought("gems", 5);

        CustomEventParams params = new CustomEventParams();
        params.putString("weapon", "bow");
        params.putInteger("score", 1200);
        ElteNix.customEvent("boss_defeated", params);
        ElteNix.realPayment("order-42", 1.99f, "gem_pack", "USD");

        ElteNix.sendBufferedEvents();
    }
}
