/*
 * Creates the activity in three ordered steps: the theme, the platform's own creation, then
 * registration with HtmlShell.
 */
package com.syvora.game;

import android.app.Activity;
import android.os.Bundle;

import ai.lorderio.htmlshell.HtmlShell;

/**
 * The start: stands in for the game engine's activity, which is not rebuilt here. It leaves the
 * splash theme for the main one and hands itself to HtmlShell, which fits its pages into it.
 */
public class GodotApp extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The theme is set before any content, so the splash background goes once the app is up.
		setTheme(R.style.GodotAppMainTheme);
		super.onCreate(savedInstanceState);
		// Attaching last means the platform has finished creating the activity before HtmlShell
		// uses it.
		HtmlShell.attach(this);
	}
}
