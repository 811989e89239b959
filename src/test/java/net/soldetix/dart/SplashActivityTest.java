package net.soldetix.dart;

import android.content.Intent;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import standin.Host;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

public class SplashActivityTest extends AppTest {
    @Test
    public void startsAndAsksForRegistration() throws Exception {
        ActivityController<SplashActivity> c = Robolectric.buildActivity(SplashActivity.class).setup();
        host.settle(300);
        System.out.println("DIALOG " + (Host.dialog() == null ? null : Host.text(Host.dialog().getWindow().getDecorView())));
        System.out.println("SCREEN " + Host.text(c.get().getWindow().getDecorView()));
        Intent next = shadowOf(c.get()).getNextStartedActivityForResult() == null ? null : shadowOf(c.get()).peekNextStartedActivity();
        System.out.println("NEXT " + next);
    }
}
