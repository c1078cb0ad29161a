package com.caldavio.gaturrozap;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Looper;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.mundogaturro.GaturroServer;
import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

// The start: plays the Unity game's part under Robolectric, the Android host here.
// mvn -q test -Dtest=UnityHostExample [-Dplayer=... -Dpassword=... -Dcoins=... -Dregion=... -Ditem=...]
@RunWith(RobolectricTestRunner.class)
public class UnityHostExample
{
    /**
     * Runs both exchanges once against the local server; -D properties override the defaults
     * below.
     */
    @Test
    public void play() throws Exception
    {
        // Only gaturro/michi exists here, so other -Dplayer or -Dpassword values fail the login.
        GaturroServer server = startServer( Map.of( "gaturro", "michi" ) );
        UnityPlayer.currentActivity = Robolectric.buildActivity( Activity.class ).setup().get();
        String player = System.getProperty( "player", "gaturro" );
        String password = System.getProperty( "password", "michi" );

        // Non-numeric coins or region throw NumberFormatException before any dialog opens.
        MundoGaturroPlugin.instance().redeemCoinsInMundoGaturro( "Canjear monedas", "OK", "Cancelar",
                Integer.parseInt( System.getProperty( "coins", "100" ) ), Integer.parseInt( System.getProperty( "region", "0" ) ) );
        answerDialog( player, password, AlertDialog.BUTTON_POSITIVE );
        // Two messages per exchange, so the second wait is for 4 in all.
        awaitMethods( 2 );

        MundoGaturroPlugin.instance().getItemCodeInMundoGaturro( "Obtener codigo", System.getProperty( "item", "gorro" ), "OK", "Cancelar" );
        answerDialog( player, password, AlertDialog.BUTTON_POSITIVE );
        awaitMethods( 4 );
        server.stop();
    }

    // starts the stand-in game servers and points the JVM's proxy at them
    static GaturroServer startServer( Map<String, String> accounts ) throws Exception
    {
        GaturroServer server = new GaturroServer( accounts );
        // Only plain http requests follow these properties; https uses https.proxyHost instead.
        System.setProperty( "http.proxyHost", "127.0.0.1" );
        System.setProperty( "http.proxyPort", String.valueOf( server.port() ) );
        return server;
    }

    // types into the plug-in's open dialog as the player would, and presses a button
    static void answerDialog( String user, String password, int button )
    {
        shadowOf( Looper.getMainLooper() ).idle();
        // Only the newest dialog is answered, so one must be open at a time.
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        // Expects the user field at index 0 and the password at 1; another layout throws
        // ClassCastException.
        LinearLayout fields = (LinearLayout) shadowOf( dialog ).getView();
        ( (EditText) fields.getChildAt( 0 ) ).setText( user );
        ( (EditText) fields.getChildAt( 1 ) ).setText( password );
        dialog.getButton( button ).performClick();
        // Results may arrive later from another thread, which is why callers then use
        // awaitMethods.
        shadowOf( Looper.getMainLooper() ).idle();
    }

    // waits, at most ten seconds, until the game holds count messages; returns their methods
    static List<String> awaitMethods( int count ) throws InterruptedException
    {
        // At most 100 waits of 100 ms, 10 seconds; on timeout it returns what is there without
        // failing.
        for( int wait = 0; wait < 100 && UnityPlayer.messages.size() < count; wait++ )
            Thread.sleep( 100 );
        List<String> methods = new ArrayList<>();
        // Returns every method so far, which can be more than count.
        for( String[] message : UnityPlayer.messages )
            methods.add( message[1] );
        return methods;
    }
}
