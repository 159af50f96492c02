package au.com.obrotra;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start command: starts the web APIs' stand-in, boots the app and its launcher HomeActivity under Robolectric
 * with garden.api pointing at the stand-in, and prints what the home screen shows.
 */
public class StartApp
{
    public static void main(String[] args)
    {
        System.out.println("Stand-in server at " + AppTestSupport.SERVER.baseUrl());
        // Run through JUnit so the Robolectric runner sets up Android for Boot.
        Result result = new JUnitCore().run(Boot.class);
        AppTestSupport.SERVER.stop();
        result.getFailures().forEach(failure -> System.out.println(failure.getTrace()));
        // Exits 1 if the boot failed, after its traces are printed.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @RunWith(RobolectricTestRunner.class)
    public static class Boot
    {
        @Test
        public void showHome()
        {
            HomeActivity home = AppTestSupport.startHome();
            System.out.println("Home screen:");
            for (String text : AppTestSupport.shownTexts(home.getWindow().getDecorView()))
            {
                System.out.println("  " + text);
            }
        }
    }
}
