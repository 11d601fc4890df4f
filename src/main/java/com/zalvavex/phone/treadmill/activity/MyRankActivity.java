package com.zalvavex.phone.treadmill.activity;

/**
 * The medal and ranking pages of My: the same web page screen, with the "title" and "url" extras.
 */
public class MyRankActivity extends InstructionsActivity {
}
