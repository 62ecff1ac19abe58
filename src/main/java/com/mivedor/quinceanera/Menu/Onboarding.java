/*
 * Shows a three-step onboarding: a horizontal, page-snapping list of steps with a page indicator,
 * plus texts below that fade to describe the current step. stepIndex is the shared state. The back
 * and next buttons change it and smooth-scroll the list, while the scroll listener sets it to the
 * snapped page once scrolling stops. animateStep reads stepIndex to fade the texts out, swap in
 * that step's localized strings and fade them back in, showing back, next or continue according to
 * the position. Continue opens the Menu screen and closes this one.
 */
package com.mivedor.quinceanera.Menu;

import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.LinearSmoothScroller;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.PagerSnapHelper;

import com.mivedor.quinceanera.AppLog;
import com.mivedor.quinceanera.R;
import com.mivedor.quinceanera.UiHelper;
import com.rd.PageIndicatorView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Onboarding extends AppCompatActivity {

    String tag = "Onboarding";
    UiHelper helper = new UiHelper();
    RecyclerView stepList;

    LinearLayoutManager layoutManager;
    OnboardingAdapter adapter;
    /**
     * Index of the current step, from 0 to steps.size() - 1. animateStep reads it when its
     * fade-out ends.
     */
    int stepIndex = 0;

    /**
     * Each step map holds image, stepEs/En/Pt and descriptionEs/En/Pt. onCreate builds the list
     * before the adapter and the first animateStep use it.
     */
    ArrayList<Map<String,Object>> steps;

    TextView questionView, stepView, stepTitleView, descriptionView;
    Button backButton, nextButton, continueButton;

    PageIndicatorView pageIndicator;

    /**
     * Creates the adapter only once; later calls do nothing while adapter is set. It needs
     * stepList and steps assigned first. An exception while attaching is printed and swallowed,
     * which leaves the list without an adapter.
     */
    public void setupAdapter() {
        if (adapter == null) {
            adapter = new OnboardingAdapter(this, steps);
            try {
                stepList.setAdapter(adapter);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Finds the views, wires the three buttons and sets localized labels and fonts. Continue
     * starts fully transparent and disabled, so it can't be tapped until animateStep reaches the
     * last step.
     */
    public void bindViews() {

        this.questionView = (TextView)findViewById(R.id.question);
        this.stepView = (TextView)findViewById(R.id.step);
        this.stepTitleView = (TextView)findViewById(R.id.stepTitle);
        this.descriptionView = (TextView)findViewById(R.id.description);
        this.pageIndicator = (PageIndicatorView)findViewById(R.id.pageIndicatorView);

        this.backButton = (Button)findViewById(R.id.backButton);
        this.backButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                AppLog.debug(tag, "backButton:" + stepIndex);
                // Nothing happens on step 0. Otherwise the index moves back one, the list scrolls,
                // and animateStep runs at once. When the scroll settles, the listener finds the
                // same index and skips a second animation.
                if (stepIndex > 0)
                {
                    stepIndex -= 1;
                    stepList.smoothScrollToPosition(stepIndex);
                    animateStep();
                }
            }
        });

        this.nextButton = (Button)findViewById(R.id.nextButton);
        this.nextButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Stops at the last index, which is 2 with three steps.
                if (stepIndex < steps.size() - 1)
                {
                    stepIndex += 1;
                    stepList.smoothScrollToPosition(stepIndex);
                    animateStep();
                }
            }
        });

        this.continueButton = (Button)findViewById(R.id.continueButton);
        this.continueButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Finishing after opening Menu removes onboarding from the back stack, so Back
                // does not return to it.
                helper.openActivity("Menu", "Menu", Onboarding.this);
                finish();
            }
        });

        this.questionView.setText(helper.localize("¿Cómo crear la app\nde tu evento?", "How to create an app\nof your event?", "Como criar um aplicativo\ndo seu evento?", getBaseContext()));
        this.continueButton.setText(helper.localize("CONTINUAR", "CONTINUE", "CONTINUAR", getBaseContext()));
        this.backButton.setText(helper.localize("ATRÁS", "BACK", "ATRÁS", getBaseContext()));
        this.nextButton.setText(helper.localize("SEGUIR", "NEXT", "SEGUIR", getBaseContext()));

        helper.applyFont(this.questionView, "demi", getBaseContext());
        helper.applyFont(this.stepView, "bold", getBaseContext());
        helper.applyFont(this.stepTitleView, "regular", getBaseContext());
        helper.applyFont(this.descriptionView, "demi", getBaseContext());
        helper.applyFont(this.backButton, "bold", getBaseContext());
        helper.applyFont(this.nextButton, "bold", getBaseContext());
        helper.applyFont(this.continueButton, "bold", getBaseContext());
        helper.styleSolidButton(this.continueButton, 228, 100, 136);

        this.continueButton.setAlpha(0);
        this.continueButton.setEnabled(false);
    }

    /**
     * Fades the three step texts out over 100 ms. When that fade ends, it swaps their text for
     * stepIndex and fades them back in over 200 ms. Before the swap it hides buttons that no
     * longer apply: next on the last step, back on the first, and continue on any step before the
     * last.
     */
    public void animateStep() {
        AlphaAnimation fadeOut = new AlphaAnimation(1f, 0f);
        fadeOut.setDuration(100);
        // setFillAfter keeps the texts at zero alpha after the fade, so the old text is not seen
        // again before the new one appears.
        fadeOut.setFillAfter(true);
        this.stepView.setAnimation(fadeOut);
        this.stepTitleView.setAnimation(fadeOut);
        this.descriptionView.setAnimation(fadeOut);

        // Example with three steps: at index 2 a visible next fades out, at index 0 a visible back
        // fades out, and at index 0 or 1 a visible continue fades out and is disabled.
        if (nextButton.getAlpha() == 1 && stepIndex >= steps.size() - 1) {
            nextButton.animate().alpha(0).setDuration(100).start();
        }

        if (backButton.getAlpha() == 1 && stepIndex == 0) {
            backButton.setAnimation(fadeOut);
            backButton.animate().alpha(0).setDuration(100).start();
        }

        if (continueButton.getAlpha() == 1 && stepIndex < steps.size() - 1) {
            continueButton.animate().alpha(0).setDuration(100).start();
            continueButton.setEnabled(false);
        }
        this.stepView.startAnimation(fadeOut);
        this.stepTitleView.startAnimation(fadeOut);
        this.descriptionView.startAnimation(fadeOut);

        fadeOut.setAnimationListener(new Animation.AnimationListener() {
            public void onAnimationStart(Animation animation) {
            }
            public void onAnimationRepeat(Animation animation) {
            }
            public void onAnimationEnd(Animation animation) {
                // Repeats the same hide rules by setting alpha directly, for any button that still
                // reads fully opaque when the fade-out ends.
                if (nextButton.getAlpha() == 1) {
                    if (stepIndex >= steps.size() - 1) {
                        nextButton.setAlpha(0);
                    }
                }

                if (backButton.getAlpha() == 1) {
                    if (stepIndex == 0) {
                        backButton.setAlpha(0);
                    }
                }

                if (continueButton.getAlpha() == 1) {
                    if (stepIndex < steps.size() - 1) {
                        continueButton.setAlpha(0);
                    }
                }

                // Texts are read only when the fade-out ends, so quick taps show whatever
                // stepIndex holds at that moment. Step numbers start at 1: index 0 shows "Step 1"
                // or its translation.
                stepView.setText(helper.localize(steps.get(stepIndex).get("stepEs").toString(), steps.get(stepIndex).get("stepEn").toString(), steps.get(stepIndex).get("stepPt").toString(), getBaseContext()));
                stepTitleView.setText(helper.localize("Paso " + (stepIndex + 1), "Step " + (stepIndex + 1), "Passo " + (stepIndex + 1), getBaseContext()));
                descriptionView.setText(helper.localize(steps.get(stepIndex).get("descriptionEs").toString(), steps.get(stepIndex).get("descriptionEn").toString(), steps.get(stepIndex).get("descriptionPt").toString(), getBaseContext()));

                AlphaAnimation fadeIn = new AlphaAnimation(0f, 1f);
                fadeIn.setDuration(200);
                fadeIn.setFillAfter(true);
                stepView.setAnimation(fadeIn);
                stepTitleView.setAnimation(fadeIn);
                descriptionView.setAnimation(fadeIn);

                // Back comes back on any step after the first if it was hidden.
                if (stepIndex > 0) {
                    if (backButton.getAlpha() == 0) {
                        backButton.animate().alpha(1).setDuration(200).start();
                    }
                }

                // On the last step continue fades in and becomes tappable. On earlier steps next
                // is restored if it was hidden.
                if (stepIndex >= steps.size() - 1) {
                    continueButton.animate().alpha(1).setDuration(200).start();
                    continueButton.setEnabled(true);
                }
                else {
                    if (nextButton.getAlpha() == 0) {
                        nextButton.animate().alpha(1).setDuration(200).start();
                    }
                }

                stepView.startAnimation(fadeIn);
                stepTitleView.startAnimation(fadeIn);
                // Unlike the other two texts, the description gets no startAnimation call here;
                // its view alpha is animated to 1 over 400 ms instead.
                descriptionView.animate().alpha(1).setDuration(400).start();
            }
        });
    }

    /**
     * Order matters. Views are bound first, then steps are built, then the layout manager and
     * adapter are set up. Only after that does the first animateStep run, reading steps at
     * stepIndex 0 to fill in step 1.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.onboarding);
        bindViews();

        // The loop below reads these lists by the same index from 0 to 2, so each list needs at
        // least three entries.
        List<String> images = Arrays.asList("step1", "step2", "step3");
        List<String> stepsEs = Arrays.asList("ELIGE", "COMPLETA", "INVITA");
        List<String> stepsEn = Arrays.asList("CHOOSE", "FILL OUT", "INVITE");
        List<String> stepsPt = Arrays.asList("ESCOLHER", "PREENCHER", "CONVIDAR");

        List<String> descriptionsEs = Arrays.asList("Elige las secciones para tu evento", "Completa las secciones con la información sobre tu evento", "Envía las invitaciones para que tu gente pueda instalar la app y entrar en el perfil del evento");
        List<String> descriptionsEn = Arrays.asList("Choose sections for your event", "Fill out sections with information about your event, upload photos and customize the design", "Send guests invitations to install the app and enter your event profile");
        List<String> descriptionsPt = Arrays.asList("Escolha as seções para o seu evento", "Preencha as seções com as informações sobre o seu evento, carregue as fotos no aplicativo e personalize o design", "Envie convites aos convidados para instalar o aplicativo e para entrar no perfil de seu evento");

        steps = new ArrayList<Map<String,Object>>();
        for (int i=0;i<3;i++)
        {
            Map<String, Object> item = new HashMap<String, Object>();
            item.put("image", images.get(i));
            item.put("stepEs", stepsEs.get(i));
            item.put("stepEn", stepsEn.get(i));
            item.put("stepPt", stepsPt.get(i));
            item.put("descriptionEs", descriptionsEs.get(i));
            item.put("descriptionEn", descriptionsEn.get(i));
            item.put("descriptionPt", descriptionsPt.get(i));
            steps.add(item);
        }

        // Overrides smoothScrollToPosition so scrolls started by the back and next buttons use a
        // slower scroller.
        layoutManager = new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false) {
            @Override
            public void smoothScrollToPosition(RecyclerView recyclerView, RecyclerView.State state, final int position) {
                RecyclerView.SmoothScroller smoothScroller = new LinearSmoothScroller(stepList.getContext()) {
                    // Slower scrolling between steps
                    @Override
                    protected float calculateSpeedPerPixel(DisplayMetrics displayMetrics) {
                        // Returns milliseconds per pixel. At 480 dpi, 90 / 480 gives about 0.19 ms
                        // per pixel, so a 1080-pixel page takes roughly 200 ms of travel.
                        return 90f / displayMetrics.densityDpi;
                    }

                };
                smoothScroller.setTargetPosition(position);
                startSmoothScroll(smoothScroller);
            }
        };

        this.stepList = (RecyclerView)findViewById(R.id.listView);
        this.stepList.setHasFixedSize(true);
        this.stepList.setVerticalScrollBarEnabled(false);
        this.stepList.setLayoutManager(this.layoutManager);

        setupAdapter();
        animateStep();

        // Snaps a drag or fling to a single page, so the list comes to rest on one step.
        final PagerSnapHelper snapHelper = new PagerSnapHelper();
        snapHelper.attachToRecyclerView(stepList);

        // Track the snapped page once scrolling stops
        this.stepList.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                // Only the settled state is handled, so stepIndex follows swipes as well as button
                // taps. animateStep runs only when the snapped page differs from the previous
                // index, which avoids a repeat after a button scroll that already animated.
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    View snapView = snapHelper.findSnapView(layoutManager);
                    if (snapView != null) {
                        int previousStepIndex = stepIndex;
                        stepIndex = layoutManager.getPosition(snapView);
                        pageIndicator.setSelected(stepIndex);
                        AppLog.debug(tag, "stepNumber:" + stepIndex);

                        if (previousStepIndex != stepIndex) {
                            animateStep();
                        }
                    }
                }
            }
        });

        helper.hideSystemUi(getWindow());
    }
}
