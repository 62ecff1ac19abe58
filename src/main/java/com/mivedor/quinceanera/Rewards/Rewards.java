/*
 * Shows the user's coin balance for one event and lets them claim a daily check-in reward through
 * callable cloud functions. onCreate binds the views, reads cached values and defaults from local
 * settings, starts a Firestore listener for the coin price in the saved locale, and asks the
 * getCoins function for the live balance. The getCoins reply and the dailyCheckIn reply both write
 * the coins and the last check-in date back to local settings and to the shared fields. After
 * that, showBalance and updateCheckInButton redraw the screen. A successful check-in also offers
 * notification settings and schedules a reminder for the next day, which onCreate cancels when the
 * screen is opened on that day.
 */
package com.mivedor.quinceanera.Rewards;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.NotificationManagerCompat;

import com.google.android.gms.tasks.Continuation;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.firestore.EventListener;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.FirebaseFirestoreException;
import com.google.firebase.firestore.ListenerRegistration;
import com.google.firebase.firestore.QueryDocumentSnapshot;
import com.google.firebase.firestore.QuerySnapshot;
import com.google.firebase.functions.HttpsCallableResult;
import com.mivedor.quinceanera.AppLog;
import com.mivedor.quinceanera.R;
import com.mivedor.quinceanera.UiHelper;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;

/**
 * Screen state lives in plain fields shared by the view callbacks, the cloud function callbacks
 * and the price listener. These listeners are registered without an executor, so they run on the
 * main thread and the update methods can read the fields directly.
 */
public class Rewards extends AppCompatActivity {

    String logTag = "Rewards";
    UiHelper utils = new UiHelper();

    SharedPreferences prefs;
    /**
     * Event id read from the "profile" preferences, an empty string when unset, and passed as is
     * to both cloud functions.
     */
    String eventNumber;

    LinearLayout navigation;
    TextView navigationTitle;
    ImageButton backButton;
    TextView headerTitle;
    TextView balanceTitle;
    TextView balance;
    ProgressBar balanceProgress;
    TextView rateTitle;
    Button checkInButton;
    TextView checkInCoinsTitle;
    TextView checkInCoins;
    Button adButton;
    TextView adCoinsTitle;
    TextView adCoins;


    int coins;
    int adsWatched;
    /**
     * Last check-in date as returned by the server and cached in settings; updateCheckInButton
     * compares it with today's date in yyyy-MM-dd form, and null means no check-in is known.
     */
    String checkedIn;
    /**
     * Set from the date comparison or from an "already" error; while true, the click handler shows
     * a toast instead of calling dailyCheckIn.
     */
    Boolean checkedInToday = false;
    /**
     * Fields of the Firestore price document whose "iso" equals priceLocale; replaced with an
     * empty map on every snapshot before matching.
     */
    Map<String, Object> prices;
    int checkInPrice;
    int adPrice;
    /**
     * Maximum ads per day, compared with adsWatched, which is read from a setting keyed by today's
     * date.
     */
    int dailyLimit;
    String priceLocale;
    /**
     * Device time zone id, sent with each check-in request.
     */
    String timeZoneId;

    private com.google.android.gms.ads.AdView adView;

    /**
     * Created in onCreate, so updateCheckInButton and the check-in callback must not run before
     * that.
     */
    SimpleDateFormat dateFormat;

    FirebaseFirestore firestore;
    /**
     * Kept so onDestroy can stop the price listener.
     */
    ListenerRegistration pricesListener;
    private com.google.firebase.functions.FirebaseFunctions functions;

    /**
     * Asks only when notifications are disabled for the app; the dialog cannot be dismissed by
     * tapping outside, Cancel just closes it, and Settings opens this package's system details
     * page where notifications can be turned on.
     */
    public void showNotificationDialog()
    {
        NotificationManagerCompat notificationManagerCompat = NotificationManagerCompat.from(getApplicationContext());

        if (!notificationManagerCompat.areNotificationsEnabled())
        {
            String oon = utils.localize("Activa las notificaciones para recibir alertas sobre descuentos y ofertas especiales", "Turn on notifications to receive news about sales and special offers", "Ative as notificações para receber notícias sobre descontos e ofertas especiais", getBaseContext());

            AlertDialog.Builder dialog = new AlertDialog.Builder(new androidx.appcompat.view.ContextThemeWrapper(Rewards.this, R.style.AlertDialogCustom));
            dialog.setTitle(utils.localize("Notificaciones", "Notifications", "Notificações", getBaseContext()));
            dialog.setMessage(oon);
            dialog.setCancelable(false);
            dialog.setNegativeButton(utils.localize("Cancelar", "Cancel", "Cancelar", getBaseContext()), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {}
            });
            dialog.setPositiveButton(utils.localize("Ajustes", "Settings", "Ajustes", getBaseContext()), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    Intent intent = new Intent();
                    intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                    Uri uri = Uri.fromParts("package", getPackageName(), null);
                    intent.setData(uri);
                    startActivity(intent);
                }
            });
            AlertDialog alert = dialog.create();
            alert.show();
        }
    }

    /**
     * Fetches the balance and the last check-in date for eventNumber from the getCoins callable. A
     * failed call makes getResult throw inside then, so the chained task fails and onComplete only
     * logs it. A reply carrying an "error" key is also only logged, and the screen keeps its
     * cached values.
     */
    public void loadCoins()
    {
        functions.getHttpsCallable("getCoins")
                .call(eventNumber)
                .continueWith(new Continuation<HttpsCallableResult, HashMap<String, Object>>() {
                    @Override
                    public HashMap<String, Object> then(Task<HttpsCallableResult> task) {
                        HttpsCallableResult result = task.getResult();
                        return (HashMap<String, Object>) result.getData();
                    }
                })
                .addOnCompleteListener(new OnCompleteListener<HashMap<String, Object>>() {
                    @Override
                    public void onComplete(Task<HashMap<String, Object>> task) {
                        if (!task.isSuccessful()) {
                            AppLog.debug(logTag, "!task: " + task.getException());
                            Exception e = task.getException();
                            if (e instanceof com.google.firebase.functions.FirebaseFunctionsException) {
                                com.google.firebase.functions.FirebaseFunctionsException ffe = (com.google.firebase.functions.FirebaseFunctionsException) e;
                                ffe.getCode();
                                Object details = ffe.getDetails();

                                AppLog.debug(logTag, "getCoins exc: " + details);
                            }
                        } else {
                            if (!task.getResult().containsKey("error")) {
                                AppLog.debug(logTag, "success: " + task.getResult());

                                // Reset first, so a reply without "coins" stores and shows a
                                // balance of 0 rather than the cached value.
                                coins = 0;
                                if(task.getResult().get("coins") != null)
                                {
                                    coins = Integer.parseInt(task.getResult().get("coins").toString());
                                }
                                utils.saveInt("coins", coins, getBaseContext());

                                // A reply without "checkedIn" leaves the cached date untouched.
                                if(task.getResult().get("checkedIn") != null)
                                {
                                    checkedIn = task.getResult().get("checkedIn").toString();
                                    utils.saveString("checkedIn", checkedIn, getBaseContext());
                                }

                                showBalance();
                                updateCheckInButton();
                            } else {
                                AppLog.debug(logTag, "error: " + task.getResult());
                            }
                        }
                    }
                });
    }

    public void updateAdButton()
    {
        // adsWatched comes from a per-day key, so the count starts over each day; with the default
        // limit of 20 the button is green up to 19 ads and grey from 20.
        if(adsWatched < dailyLimit)
        {
            adButton.setTextColor(Color.argb(255, 76, 218, 100));
        }
        else
        {
            adButton.setTextColor(Color.argb(255, 170, 170, 170));
        }
    }

    public void updateCheckInButton()
    {
        // Green means a check-in is possible, grey that today's is done. The last branch runs only
        // when checkedIn is non-null and checkedInToday is false, so equals cannot meet null
        // there. Example: if checkedIn holds today's date as yyyy-MM-dd, the strings match,
        // checkedInToday becomes true and the button turns grey; an earlier date leaves it green.
        // Once the flag is true, the middle branch keeps it true for the life of this screen.
        if(checkedIn == null && checkedInToday ==  false)
        {
            checkedInToday =  false;
            checkInButton.setTextColor(Color.argb(255, 76, 218, 100));
        }
        else if(checkedInToday)
        {
            checkInButton.setTextColor(Color.argb(255, 170, 170, 170));
        }
        else
        {
            Date today = new Date();
            String date = dateFormat.format(today);

            if (!checkedIn.equals(date))
            {
                checkedInToday = false;
                checkInButton.setTextColor(Color.argb(255, 76, 218, 100));
            }
            else
            {
                checkedInToday = true;
                checkInButton.setTextColor(Color.argb(255, 170, 170, 170));
            }
        }
    }

    public void updateRates()
    {
        checkInCoins.setText("+" + checkInPrice);
        adCoins.setText("+" + adPrice);

        // Falls back to "1$" until a price document with a key "1" has arrived for a non-empty
        // priceLocale. Example: a document with "1" = 0.99 and "currency" = "€" gives "100 coins =
        // 0.99€", with the coins word chosen by localize.
        String priceString = "1$";
        if(priceLocale != null && priceLocale.length() > 0 && prices != null && prices.size() > 0 && prices.get("1") != null) {
            priceString = prices.get("1") + prices.get("currency").toString();
        }

        rateTitle.setText("100 " + utils.localize("monedas", "coins", "moedas", getBaseContext()) + " = " + priceString);
    }

    public void showBalance()
    {
        // Swaps the spinner for the balance text; the check-in handler does the reverse while its
        // request is pending.
        balanceProgress.setVisibility(View.INVISIBLE);
        balance.setVisibility(View.VISIBLE);
        balance.setText(coins + " " + utils.localize("monedas", "coins", "moedas", getBaseContext()));
    }

    public void bindViews()
    {
        navigation = findViewById(R.id.navigation);
        navigationTitle = findViewById(R.id.navigationTitle);
        backButton = findViewById(R.id.backButton);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Rewards.this.finish();
            }
        });
        headerTitle = findViewById(R.id.headerTitle);
        balanceTitle = findViewById(R.id.balanceTitle);
        balance = findViewById(R.id.balance);
        balanceProgress = findViewById(R.id.balancePB);
        rateTitle = findViewById(R.id.rateTitle);
        checkInButton =findViewById(R.id.checkInButton);
        checkInCoinsTitle = findViewById(R.id.checkInCoinsTitle);
        checkInCoins = findViewById(R.id.checkInCoins);
        adButton = findViewById(R.id.adButton);
        adCoinsTitle = findViewById(R.id.adCoinsTitle);
        adCoins = findViewById(R.id.adCoins);
        adView = findViewById(R.id.adView);

        utils.applyFont(headerTitle, "regular", getBaseContext());
        utils.applyFont(balanceTitle, "regular", getBaseContext());
        utils.applyFont(balance, "demi", getBaseContext());
        utils.applyFont(rateTitle, "regular", getBaseContext());
        utils.applyFont(checkInButton, "bold", getBaseContext());
        utils.applyFont(checkInCoinsTitle, "regular", getBaseContext());
        utils.applyFont(checkInCoins, "bold", getBaseContext());
        utils.applyFont(adButton, "bold", getBaseContext());
        utils.applyFont(adCoinsTitle, "regular", getBaseContext());
        utils.applyFont(adCoins, "bold", getBaseContext());

        // Tints the spinner with the same green used for enabled buttons.
        balanceProgress.getIndeterminateDrawable().setColorFilter(Color.argb(255, 76, 218, 100), android.graphics.PorterDuff.Mode.MULTIPLY);

        utils.applyHeaderStyle(navigation, navigationTitle, backButton, null, null, "Edit", getBaseContext());
        navigationTitle.setText(utils.localize("GANAR MONEDAS", "EARN COINS", "GANHAR MOEDAS", getBaseContext()));

        headerTitle.setText(utils.localize("Gana monedas para comprar las secciones, las funciones y los fondos para el perfil de tu evento", "Earn coins to purchase sections, functions and backgrounds for your event profile", "Ganhe moedas para comprar seções, funções e fundos para o perfil do seu evento", getBaseContext()));
        balanceTitle.setText(utils.localize("Tu saldo", "Your balance", "Seu saldo", getBaseContext()));
        checkInButton.setText(utils.localize("Recompensa diaria", "Daily check in", "Check-in diário", getBaseContext()));
        checkInCoinsTitle.setText(utils.localize("monedas:", "coins:", "moedas:", getBaseContext()));

        adButton.setText(utils.localize("Ver el vídeo", "Watch the video", "Assista ao vídeo", getBaseContext()));
        adCoinsTitle.setText(utils.localize("monedas:", "coins:", "moedas:", getBaseContext()));


        checkInButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Guards on the local flag only; the server still decides and may answer with an
                // "already" error.
                if(!checkedInToday)
                {
                    balance.setVisibility(View.INVISIBLE);
                    balanceProgress.setVisibility(View.VISIBLE);

                    // Request for dailyCheckIn: the event id, the reward amount from checkInPrice
                    // and the device time zone id.
                    HashMap<String, Object> requestData = new HashMap<>();
                    requestData.put("eventNumber", eventNumber);
                    requestData.put("coins", checkInPrice);
                    requestData.put("timezone", timeZoneId);

                    functions.getHttpsCallable("dailyCheckIn")
                            .call(requestData)
                            .continueWith(new Continuation<HttpsCallableResult, HashMap<String, Object>>() {
                                @Override
                                public HashMap<String, Object> then(Task<HttpsCallableResult> task) {
                                    HttpsCallableResult result = task.getResult();
                                    return (HashMap<String, Object>) result.getData();
                                }
                            })
                            .addOnCompleteListener(new OnCompleteListener<HashMap<String, Object>>() {
                                @Override
                                public void onComplete(Task<HashMap<String, Object>> task) {
                                    // On a failed call the user sees a generic error toast and the
                                    // balance is shown again.
                                    if (!task.isSuccessful()) {
                                        AppLog.debug(logTag, "!task: " + task.getException());
                                        Exception e = task.getException();
                                        if (e instanceof com.google.firebase.functions.FirebaseFunctionsException) {
                                            com.google.firebase.functions.FirebaseFunctionsException ffe = (com.google.firebase.functions.FirebaseFunctionsException) e;
                                            ffe.getCode();
                                            Object details = ffe.getDetails();

                                            AppLog.debug(logTag, "getCoins exc: " + details);
                                        }

                                        utils.showErrorToast("Se ha producido un error, intenta otra vez", "An error occured, try again", "Ocorreu um erro, tente novamente", getBaseContext());
                                        showBalance();
                                    } else {
                                        if (!task.getResult().containsKey("error")) {
                                            AppLog.debug(logTag, "success: " + task.getResult());

                                            // Unlike loadCoins, a reply without "coins" keeps the
                                            // current balance here.
                                            if(task.getResult().get("coins") != null)
                                            {
                                                coins = Integer.parseInt(task.getResult().get("coins").toString());
                                            }
                                            utils.saveInt("coins", coins, getBaseContext());

                                            if(task.getResult().get("checkedIn") != null)
                                            {
                                                checkedIn = task.getResult().get("checkedIn").toString();
                                                utils.saveString("checkedIn", checkedIn, getBaseContext());
                                            }

                                            // Offered after each successful check-in, so the
                                            // scheduled reminder below has a chance to be shown.
                                            showNotificationDialog();

                                            // Remind the user to check in again tomorrow
                                            Calendar calendar = Calendar.getInstance();
                                            // The tag holds tomorrow's date in yyyy-MM-dd form,
                                            // the same form onCreate uses for today, so opening
                                            // this screen on that day cancels this reminder.
                                            calendar.add(Calendar.DAY_OF_YEAR, 1);
                                            Date tomorrow = calendar.getTime();
                                            String tomorrowDate = dateFormat.format(tomorrow);

                                            AppLog.debug(logTag, "tomorrow date:" + tomorrowDate);

                                            String message = utils.localize("¡Conéctate hoy a la app y recibe monedas!", "Check in today and get your coins!", "Faça hoje seu check-in no aplicativo e receba moedas!", getBaseContext());
                                            // 86400 is the number of seconds in a day.
                                            utils.scheduleNotification("", message, 86400, "checkIn-" + tomorrowDate, getBaseContext());
                                        } else {
                                            // An "already" error means the server has today's
                                            // check-in, so the flag is set and the
                                            // updateCheckInButton call below turns the button
                                            // grey; any other error value only shows the generic
                                            // toast.
                                            if(task.getResult().get("error") != null && task.getResult().get("error").toString().equals("already"))
                                            {
                                                checkedInToday = true;
                                                utils.showErrorToast("Ya tienes tu recompensa diaria. ¡Vuelve mañana!", "You have already checked in today, come back tomorrow!", "Você já fez check-in hoje, volte amanhã!", getBaseContext());
                                            }
                                            else {
                                                utils.showErrorToast("Se ha producido un error, intenta otra vez", "An error occured, try again", "Ocorreu um erro, tente novamente", getBaseContext());
                                            }
                                            AppLog.debug(logTag, "error: " + task.getResult());
                                        }
                                    }
                                    // Runs on every outcome, which restores the balance view
                                    // hidden when the request started.
                                    updateCheckInButton();
                                    showBalance();
                                }
                            });
                }
                else
                {
                    utils.showErrorToast("Ya tienes tu recompensa diaria. ¡Vuelve mañana!", "You have already checked in today, come back tomorrow!", "Você já fez check-in hoje, volte amanhã!", getBaseContext());
                }
            }
        });

        // The video button is shown half transparent and cannot be pressed; updateAdButton only
        // changes its text colour.
        adButton.setAlpha((float) 0.5);
        adButton.setEnabled(false);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.rewards);
        // Views must be bound before the update methods below touch them.
        bindViews();

        // A missing eventNumber or priceLocale becomes an empty string; with an empty priceLocale,
        // updateRates keeps the fallback price.
        prefs = getSharedPreferences("profile", MODE_PRIVATE);
        eventNumber = prefs.getString("eventNumber", "");
        priceLocale = prefs.getString("priceLocale", "");

        coins = utils.getIntSetting("coins", getBaseContext());
        checkedIn = utils.getStringSetting("checkedIn", getBaseContext());


        // A stored 0 is treated as unset and replaced by a default: 10 coins per check-in, 5 per
        // ad and 20 ads a day.
        checkInPrice =  utils.getIntSetting("checkInPrice", getBaseContext());
        if(checkInPrice == 0)
        {
            checkInPrice = 10;
        }

        adPrice = utils.getIntSetting("adPrice", getBaseContext());
        if(adPrice == 0)
        {
            adPrice = 5;
        }

        dailyLimit = utils.getIntSetting("dailyLimit", getBaseContext());
        if(dailyLimit == 0)
        {
            dailyLimit = 20;
        }

        firestore = FirebaseFirestore.getInstance();
        functions = com.google.firebase.functions.FirebaseFunctions.getInstance();

        // The same pattern builds the per-day ads counter key, the check-in comparison and the
        // reminder tags, so all of them roll over together with the default time zone's date.
        dateFormat = new SimpleDateFormat("yyyy-MM-dd");
        Date today = new Date();
        String date = dateFormat.format(today);
        adsWatched = utils.getIntSetting("adsWatched-" + date, getBaseContext());

        // The ad banner is bound but kept fully transparent.
        adView.setAlpha((float) 0.0);

        // Each snapshot starts from an empty map. On an error, or when no document matches
        // priceLocale, prices ends up empty, updateRates is not called and the rate text keeps
        // what it showed before. If several documents match, the last one wins.
        pricesListener = firestore.collection("purchase").document("settings").collection("prices").addSnapshotListener(new EventListener<QuerySnapshot>() {
            @Override
            public void onEvent(QuerySnapshot snapshots, FirebaseFirestoreException e) {
                prices = new HashMap<String, Object>();

                if (e != null) {
                    AppLog.error(logTag, "Listen failed.", e);
                    return;
                }

                for (QueryDocumentSnapshot doc : snapshots) {
                    if(doc.get("iso") != null && doc.get("iso").toString().equals(priceLocale))
                    {
                        prices = doc.getData();
                        updateRates();
                    }
                }

            }
        });

        // Set before any check-in can be sent, because the click handler puts it in the request.
        timeZoneId = Calendar.getInstance(TimeZone.getDefault()).getTimeZone().getID();
        AppLog.debug(logTag, "timezone:" + timeZoneId);

        // loadCoins answers asynchronously, so the calls below first draw the cached balance, the
        // current rates and the cached check-in state, and the reply redraws the balance and
        // button later.
        loadCoins();
        updateRates();
        updateCheckInButton();
        updateAdButton();

        showBalance();

        // Drops the reminder that a check-in on the previous day scheduled for today.
        utils.cancelNotification("checkIn-" + date, getBaseContext());

        utils.hideSystemUi(getWindow());
    }

    @Override
    protected void onDestroy()
    {
        // Stops snapshot callbacks that would otherwise keep updating this activity's views after
        // it is destroyed.
        if(pricesListener != null)
        {
            pricesListener.remove();
        }
        super.onDestroy();
    }
}
