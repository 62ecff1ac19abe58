/*
 * Checks that the launcher intent resolves to the code screen and that, after its 6 s intro, the
 * code field and the ENTER and CREATE buttons show their texts and the field's mask inserts a
 * dash.
 */
package com.mivedor.quinceanera.Password;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import org.robolectric.RuntimeEnvironment;

import com.mivedor.quinceanera.R;
import com.mivedor.quinceanera.TestSupport;
import com.squareup.picasso.PicassoProvider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PasswordTest {

    @Before
    public void host() {
        Robolectric.setupContentProvider(PicassoProvider.class);
    }

    @Test
    public void launcherShowsTheCodeFieldAndItsButtonsAfterTheIntro() {
        // Resolving a main launcher intent restricted to the app's package finds the activity the
        // manifest declares as launcher.
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        String launched = RuntimeEnvironment.getApplication().getPackageManager()
                .resolveActivity(launcher, 0).activityInfo.name;
        assertEquals(Password.class.getName(), launched);

        Password password = Robolectric.buildActivity(Password.class).setup().get();
        TestSupport.run(6000);

        EditText code = password.findViewById(R.id.password);
        Button enter = password.findViewById(R.id.enterButton);
        Button create = password.findViewById(R.id.purchaseButton);
        assertEquals(View.VISIBLE, code.getVisibility());
        assertEquals("Password", code.getHint().toString());
        assertEquals(View.VISIBLE, enter.getVisibility());
        assertEquals("ENTER", enter.getText().toString());
        assertEquals("CREATE", create.getText().toString());

        // Eight digits typed without a dash come back as 1234-5678, which is why EntryTest's
        // dashed helper adds the dash itself.
        code.setText("12345678");
        assertEquals("the mask formats the code", "1234-5678", code.getText().toString());
        assertTrue(enter.isEnabled());
    }
}
