// Stand-in for the Mundo Gaturro game servers, which are not rebuilt here: the award API of both
// regions (ws.mundogaturro.com:8186, ws.mundogaturrorecreio.com.br:8186) and the auth service
// (www.mundogaturro.com). A plain HTTP/1.1 server on 127.0.0.1; point the JVM's
// http.proxyHost/http.proxyPort at it and the plug-in's requests reach it in absolute form.
package com.mundogaturro;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class GaturroServer
{
    private final ServerSocket socket;
    private final Map<String, String> accounts = new HashMap<>();
    private final Map<String, Integer> coins = new ConcurrentHashMap<>();
    private final Map<String, String> codes = new ConcurrentHashMap<>();

    // accounts: user -> password; the plug-in sends both upper-cased, and so they are kept
    public GaturroServer( Map<String, String> players ) throws IOException
    {
        players.forEach( ( user, password ) -> accounts.put( user.toUpperCase(), password.toUpperCase() ) );
        socket = new ServerSocket( 0, 50, InetAddress.getLoopbackAddress() );
        Thread thread = new Thread( this::serve, "GaturroServer" );
        thread.setDaemon( true );
        thread.start();
    }

    public int port()
    {
        return socket.getLocalPort();
    }

    public void stop() throws IOException
    {
        socket.close();
    }

    // the coins that user has been given on host
    public int coins( String host, String user )
    {
        return coins.getOrDefault( host + "/" + user, 0 );
    }

    // the code last given to user for item, or null
    public String code( String user, String item )
    {
        return codes.get( user + "|" + item );
    }

    private void serve()
    {
        while( !socket.isClosed() )
        {
            try( Socket client = socket.accept() )
            {
                BufferedReader in = new BufferedReader( new InputStreamReader( client.getInputStream(), StandardCharsets.ISO_8859_1 ) );
                String[] requestLine = in.readLine().split( " " );
                int length = 0;
                for( String header; !( header = in.readLine() ).isEmpty(); )
                {
                    if( header.toLowerCase().startsWith( "content-length:" ) )
                        length = Integer.parseInt( header.substring( 15 ).trim() );
                }
                char[] body = new char[length];
                for( int read = 0; read < length; )
                    read += in.read( body, read, length - read );
                String text = new String( new String( body ).getBytes( StandardCharsets.ISO_8859_1 ), StandardCharsets.UTF_8 );
                URL url = new URL( requestLine[1] );
                System.out.println( "GaturroServer: " + requestLine[0] + " " + url.getHost() + " " + url.getFile() + " " + text );
                respond( client.getOutputStream(), answer( url, text ) );
            }
            catch( Exception e )
            {
                if( !socket.isClosed() )
                    e.printStackTrace();
            }
        }
    }

    private String answer( URL url, String body ) throws Exception
    {
        if( url.getPath().equals( "/gaturro-award-api/services/awardCoins" ) )
            return "{\"response\":\"" + awardCoins( url.getHost(), body ) + "\"}";
        if( url.getHost().equals( "www.mundogaturro.com" ) && url.getPath().equals( "/inicio/_WSMG/mgauthsvc.php" ) )
            return "OK>" + URLEncoder.encode( itemCode( URLDecoder.decode( url.getQuery(), "UTF-8" ) ), "UTF-8" );
        return null;
    }

    private String awardCoins( String host, String body )
    {
        try
        {
            JSONObject request = new JSONObject( body );
            String user = request.getString( "username" );
            int amount = request.getInt( "coins" );
            if( amount <= 0 )
                return "ERROR";
            if( !request.getString( "password" ).equals( accounts.get( user ) ) )
                return "LOGIN_FAILED";
            coins.merge( host + "/" + user, amount, Integer::sum );
            return "COINS_ADDED";
        }
        catch( JSONException e )
        {
            return "ERROR";
        }
    }

    // query: USER|HASH|ITEM, HASH being the SHA-1 of "USER|PASSWORD"
    private String itemCode( String query ) throws Exception
    {
        String[] parts = query.split( "\\|", 3 );
        String password = accounts.get( parts[0] );
        if( parts.length < 3 || password == null || !parts[1].equals( sha1( parts[0] + "|" + password ) ) )
            return "{\"authenticated\":false}";
        String code = UUID.randomUUID().toString().substring( 0, 8 ).toUpperCase();
        codes.put( parts[0] + "|" + parts[2], code );
        return "{\"authenticated\":true,\"code\":\"" + code + "\"}";
    }

    private static String sha1( String text ) throws Exception
    {
        return HexFormat.of().formatHex( MessageDigest.getInstance( "SHA-1" ).digest( text.getBytes( StandardCharsets.ISO_8859_1 ) ) );
    }

    private static void respond( OutputStream out, String body ) throws IOException
    {
        String status = body == null ? "404 Not Found" : "200 OK";
        byte[] bytes = ( body == null ? "" : body ).getBytes( StandardCharsets.UTF_8 );
        out.write( ( "HTTP/1.1 " + status + "\r\nContent-Length: " + bytes.length + "\r\nConnection: close\r\n\r\n" ).getBytes( StandardCharsets.ISO_8859_1 ) );
        out.write( bytes );
        out.flush();
    }
}
