// Stand-in for Unity's player class (com.unity3d.player.UnityPlayer), which is not rebuilt here.
// It holds just the two members that MundoGaturroPlugin finds by reflection.
package com.unity3d.player;

import android.app.Activity;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class UnityPlayer
{
    // the activity that the plug-in's dialogs open over; the host sets it
    public static Activity currentActivity;

    // each message that reached the game, in order: { gameObject, method, param }
    public static final List<String[]> messages = new CopyOnWriteArrayList<>();

    /**
     * Only prints and records; Unity's own method hands the message to the engine.
     */
    public static void UnitySendMessage( String gameObject, String method, String param )
    {
        System.out.println( "UnitySendMessage: " + gameObject + " " + method + " " + param );
        messages.add( new String[] { gameObject, method, param } );
    }
}
