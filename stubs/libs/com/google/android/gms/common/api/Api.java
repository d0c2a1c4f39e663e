// Stand-in for Google Play services' Api (play-services-base): a token naming an API.
package com.google.android.gms.common.api;

public final class Api {}
