package com.galneno.controls.providers;

import androidx.core.content.FileProvider;

/**
 * The library's own FileProvider, declared in the manifest with the authority
 * <package>.providers.GenericFileProvider that Intents.ShareData uses. A separate class lets it sit
 * next to the app's provider.
 */
public class GenericFileProvider extends FileProvider {
}
