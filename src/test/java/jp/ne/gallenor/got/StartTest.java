package jp.ne.gallenor.got;

import static jp.ne.gallenor.got.GooidBrowser.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import org.junit.Test;

/** Job 1: the app's first start. */
public class StartTest extends AppTest {

    @Test
    public void aFreshInstallShowsTheTermsInWizardModeThenTheEntrance() {
        launch();
        assertTrue(shown() instanceof TosFragment);
        assertTrue(((TosFragment) shown()).isWizardMode());
        assertEquals(View.GONE, activity.findViewById(R.id.navigation).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.loToolBarBack).getVisibility());

        waitUntil(() -> activity.findViewById(R.id.acceptButton).isEnabled());
        click(R.id.acceptButton);

        assertTrue(shown() instanceof EntranceFragment);
        assertTrue(activity.findViewById(R.id.btnLogin).isShown());
    }
}
