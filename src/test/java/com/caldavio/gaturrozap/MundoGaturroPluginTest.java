/*
 * Tests MundoGaturroPlugin under Robolectric against a local GaturroServer, reading what reaches
 * the game from the static list in the UnityPlayer stub. Each test gets a new server and activity
 * and an empty message list. It then opens one of the plug-in's dialogs, fills and answers it with
 * answerDialog, and uses awaitMethods to poll for up to ten seconds until the expected number of
 * messages has arrived. Messages pile up within a test, so each check asks for the running total
 * and indexes into it, for example 4 and get(3) for the second exchange.
 */
package com.caldavio.gaturrozap;

import static com.caldavio.gaturrozap.UnityHostExample.answerDialog;
import static com.caldavio.gaturrozap.UnityHostExample.awaitMethods;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Looper;

import com.mundogaturro.GaturroServer;
import com.unity3d.player.UnityPlayer;

import java.util.Arrays;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class MundoGaturroPluginTest
{
    private GaturroServer server;
    private MundoGaturroPlugin plugin;

    @Before
    public void setUp() throws Exception
    {
        // startServer also points the JVM's HTTP proxy at this server, so the plug-in's requests
        // reach it; "gato loco" is an account whose name has a space.
        server = UnityHostExample.startServer( Map.of( "gaturro", "michi", "gato loco", "michi" ) );
        // The list is static and outlives each test, so without clearing it the counts and indexes
        // below would include earlier tests' messages.
        UnityPlayer.messages.clear();
        // The plug-in's dialogs open over this activity, so it must be set before any dialog call.
        UnityPlayer.currentActivity = Robolectric.buildActivity( Activity.class ).setup().get();
        plugin = MundoGaturroPlugin.instance();
    }

    @After
    public void tearDown() throws Exception
    {
        // Closing the socket ends the server's accept loop; each test's server binds a fresh free
        // port.
        server.stop();
    }

    @Test
    public void messagesReachTheGameThroughUnityPlayer()
    {
        // instance() hands back the same object on every call.
        assertSame( plugin, MundoGaturroPlugin.instance() );
        plugin.UnitySendMessage( "MundoGaturroAndroidManager", "loginFinished", "a|||b" );
        assertArrayEquals( new String[] { "MundoGaturroAndroidManager", "loginFinished", "a|||b" }, UnityPlayer.messages.get( 0 ) );
    }

    @Test
    public void sha1IsLowerCaseHex() throws Exception
    {
        // The SHA-1 of "abc" in lower-case hex, with no separators.
        assertEquals( "a9993e364706816aba3e25717850c26c9cd0d89d", MundoGaturroPlugin.SHA1( "abc" ) );
        // The surrogate pair is hashed the same as a literal '?'.
        assertEquals( MundoGaturroPlugin.SHA1( "GATO|?" ), MundoGaturroPlugin.SHA1( "GATO|\uD83D\uDE3A" ) );
    }

    @Test
    public void redeemCoinsGoesToTheRegionsServer() throws Exception
    {
        // Mixed case still logs in because the server keeps accounts upper-cased and the coins
        // land under "GATURRO", while the game is sent the name and password as typed, joined by
        // "|||".
        redeem( 50, MundoGaturroPlugin.REGION_LATAM, "Gaturro", "Michi" );
        assertEquals( Arrays.asList( "loginFinished", "redeemCoinsSuccessful" ), awaitMethods( 2 ) );
        assertEquals( "Gaturro|||Michi", UnityPlayer.messages.get( 0 )[2] );
        assertEquals( 50, server.coins( "ws.mundogaturro.com", "GATURRO" ) );

        // The region picks the host, so the 30 Brazil coins are counted apart and the LATAM total
        // stays 50.
        redeem( 30, MundoGaturroPlugin.REGION_BRAZIL, "gaturro", "michi" );
        assertEquals( "redeemCoinsSuccessful", awaitMethods( 4 ).get( 3 ) );
        assertEquals( 30, server.coins( "ws.mundogaturrorecreio.com.br", "GATURRO" ) );
        assertEquals( 50, server.coins( "ws.mundogaturro.com", "GATURRO" ) );
    }

    @Test
    public void redeemCoinsFailures() throws Exception
    {
        // A wrong password makes the server answer LOGIN_FAILED, which reaches the game as the
        // second message.
        redeem( 50, MundoGaturroPlugin.REGION_LATAM, "gaturro", "gatito" );
        assertEquals( "redeemCoinsLoginFailed", awaitMethods( 2 ).get( 1 ) );
        // Zero coins is refused by the server with ERROR, so nothing is added.
        redeem( 0, MundoGaturroPlugin.REGION_LATAM, "gaturro", "michi" );
        assertEquals( "redeemCoinsFailed", awaitMethods( 4 ).get( 3 ) );
        assertEquals( 0, server.coins( "ws.mundogaturro.com", "GATURRO" ) );
        // With the server down the request cannot connect, and the game still gets
        // redeemCoinsFailed.
        server.stop();
        redeem( 50, MundoGaturroPlugin.REGION_LATAM, "gaturro", "michi" );
        assertEquals( "redeemCoinsFailed", awaitMethods( 6 ).get( 5 ) );
    }

    @Test
    public void cancellingTheDialogsTellsTheGame() throws Exception
    {
        plugin.redeemCoinsInMundoGaturro( "Canjear", "OK", "Cancelar", 50, MundoGaturroPlugin.REGION_LATAM );
        answerDialog( "gaturro", "michi", AlertDialog.BUTTON_NEGATIVE );
        plugin.redeemCoinsInMundoGaturro( "Canjear", "OK", "Cancelar", 50, MundoGaturroPlugin.REGION_LATAM );
        shadowOf( Looper.getMainLooper() ).idle();
        ShadowAlertDialog.getLatestAlertDialog().cancel();
        shadowOf( Looper.getMainLooper() ).idle();
        plugin.getItemCodeInMundoGaturro( "Codigo", "gorro", "OK", "Cancelar" );
        answerDialog( "gaturro", "michi", AlertDialog.BUTTON_NEGATIVE );
        // Three dismissals give three loginCancelled messages, and no loginFinished comes before
        // them.
        assertEquals( Arrays.asList( "loginCancelled", "loginCancelled", "loginCancelled" ), awaitMethods( 3 ) );
        assertEquals( 0, server.coins( "ws.mundogaturro.com", "GATURRO" ) );
    }

    @Test
    public void itemCodeIsTheOneTheServerGave() throws Exception
    {
        plugin.getItemCodeInMundoGaturro( "Codigo", "gorro", "OK", "Cancelar" );
        answerDialog( "Gaturro", "Michi", AlertDialog.BUTTON_POSITIVE );
        assertEquals( Arrays.asList( "loginFinished", "itemCodeGetSuccessful" ), awaitMethods( 2 ) );
        // The server records the code it issued under the upper-cased user, and the game must
        // receive exactly that code.
        assertEquals( server.code( "GATURRO", "gorro" ), UnityPlayer.messages.get( 1 )[2] );

        plugin.getItemCodeInMundoGaturro( "Codigo", "gorro", "OK", "Cancelar" );
        answerDialog( "gaturro", "gatito", AlertDialog.BUTTON_POSITIVE );
        awaitMethods( 4 );
        // A failed login on an item code reaches the game with this fixed text as its parameter.
        assertArrayEquals( new String[] { "MundoGaturroAndroidManager", "itemCodeGetFailed", "No se pudo obtener el codigo" },
                UnityPlayer.messages.get( 3 ) );

        plugin.getItemCodeInMundoGaturro( "Codigo", "gorro", "OK", "Cancelar" );
        // The space in the name has to survive the URL encoding of the auth query for the server
        // to find the account.
        answerDialog( "gato loco", "michi", AlertDialog.BUTTON_POSITIVE );
        assertEquals( "itemCodeGetSuccessful", awaitMethods( 6 ).get( 5 ) );
        assertEquals( server.code( "GATO LOCO", "gorro" ), UnityPlayer.messages.get( 5 )[2] );

        server.stop();
        plugin.getItemCodeInMundoGaturro( "Codigo", "gorro", "OK", "Cancelar" );
        answerDialog( "gaturro", "michi", AlertDialog.BUTTON_POSITIVE );
        assertEquals( "itemCodeGetFailed", awaitMethods( 8 ).get( 7 ) );
    }

    /**
     * Only opens the redeem dialog and presses OK; the caller waits for the resulting messages
     * with awaitMethods.
     */
    private void redeem( int coins, int region, String user, String password )
    {
        plugin.redeemCoinsInMundoGaturro( "Canjear", "OK", "Cancelar", coins, region );
        answerDialog( user, password, AlertDialog.BUTTON_POSITIVE );
    }
}
