package com.ralsalia.taleweave;

/** The membership clock that PlayBillingPlugin holds; nothing reads a member of it yet. */
final class SubscriptionClock {}
