package com.dradaza.audioyasin06;

import android.app.Application;

/**
 * The application base that AndromoApplication extends.
 */
public class AirBopApplication extends Application {
}
