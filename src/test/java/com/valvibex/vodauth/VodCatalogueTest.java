package com.valvibex.vodauth;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.valvibex.iptvauth.DeviceApplication;

import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.time.Duration;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
@Config(application = VodCatalogueTest.App.class)
public class VodCatalogueTest {
	/** The app with its auth server set to this machine. */
	public static class App extends DeviceApplication {
		@Override
		public void onCreate() {
			getSharedPreferences("iptv", 0).edit().putString("authip", "127.0.0.1").commit();
			super.onCreate();
			getIptvAuth().saveAuthIp("127.0.0.1");
		}
	}

	/** Runs the main looper until the condition holds, letting worker threads run. */
	static void await(BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 300 && !condition.getAsBoolean(); i++) {
			settle(30);
		}
		assertTrue(condition.getAsBoolean());
	}

	static void settle(int ms) throws InterruptedException {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
		Thread.sleep(ms);
		shadowOf(Looper.getMainLooper()).idle();
	}
}
