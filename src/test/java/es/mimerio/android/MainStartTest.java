package es.mimerio.android;

import static org.junit.Assert.assertEquals;

import androidx.appcompat.app.AppCompatActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import es.mimerio.android.ui.Main;

@RunWith(RobolectricTestRunner.class)
public class MainStartTest {

    @Test
    public void mainShowsItsTabs() {
        AppCompatActivity main = Robolectric.buildActivity(Main.class).setup().get();
        assertEquals(6, main.getSupportActionBar().getTabCount());
    }
}
