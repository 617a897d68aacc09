package dratevel;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.io.Connector;
import javax.microedition.io.SocketConnection;

/**
 * One socket connection with its two streams, used for both the control and the data connections.
 */
final class FtpSocket
{  
    private SocketConnection connection;
    private InputStream input;
    private OutputStream output;
   
    final InputStream getInputStream() 
    {
        return input;
    }
   
    final OutputStream getOutputStream() 
    {
        return output;
    }
   
    /**
     * Any failure closes whatever was opened and is raised as IOException. The third argument asks
     * Connector for timeout exceptions.
     */
    FtpSocket(String url) 
    {
       try
       {
           try 
           {
				connection = (SocketConnection) Connector.open(url,
				Connector.READ_WRITE, true);
				input = connection.openInputStream();
				output = connection.openOutputStream();
           } 
           catch(IllegalArgumentException e) 
           {
               close();
               throw new IOException(e.getMessage());
           }
           catch(ConnectionNotFoundException e) 
           {
               close();
               throw new IOException(e.getMessage());
           }
           catch(IOException e) 
           {
               close();
               throw e;
           }
           catch(Exception e) 
           {
               close();
               throw new IOException(e.getMessage());
           }
       }
       catch(Throwable t)
       {
           throw rethrow(t);
       }
    }
       
    /**
     * Fields are nulled even if a close throws, so later calls do nothing. A close failure is
     * rethrown unchecked.
     */
    final void close() 
    {
        try
        {
            try 
            {
                if (input != null) 
                {
                    input.close();
                }
                if (output != null) 
                {
                    output.close();
                }
                if (connection != null) 
                {
                    connection.close();
                }
            }
            finally 
            {
                input = null;
                output = null;
                connection = null;
            }
        }
        catch(Throwable t)
        {
            throw rethrow(t);
        }
    }

    // rethrows checked exceptions without declaring them
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T
    {
        throw (T) thrown;
    }
}
