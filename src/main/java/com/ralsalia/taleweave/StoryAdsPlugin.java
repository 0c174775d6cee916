package com.ralsalia.taleweave;

import com.getcapacitor.Plugin;
import com.getcapacitor.annotation.CapacitorPlugin;

/** Stand-in for the ad plugin: no ad SDK is part of this shell, and nothing calls a method of it. */
@CapacitorPlugin(name = "StoryAds")
public class StoryAdsPlugin extends Plugin {}
