package br.com.alritor.tracker;

import org.junit.Test;

import static org.junit.Assert.assertTrue;

public class StartTest extends TrackerTestCase {

    @Test
    public void freshInstallStartsOnThePublicityScreen() {
        MainActivity activity = start();

        assertTrue(shown(activity) instanceof ShowPublicityFragment);
    }
}
