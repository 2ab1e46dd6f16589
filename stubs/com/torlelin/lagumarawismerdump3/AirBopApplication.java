// Stand-in for the push-notification client's Application class: a plain Application, no push.
package com.torlelin.lagumarawismerdump3;

import android.app.Application;

public class AirBopApplication extends Application
{
}
