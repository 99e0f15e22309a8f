// Stand-in for a scale device on the network (TCP), as the app's scale monitor (Fragment_Stampanti_Bilance)
// polls it. Not part of the app; tests start it as a child process.
//
//   java -cp <classes> stubs.ScaleStub <port> <tare> <net>
//
// Listens on 127.0.0.1:<port> (0 = a free port) and prints "PORT <n>". Each "$" received is answered with a
// 30-character frame: "ST", tare in characters 2-8, net weight in 9-15 (comma decimals), spaces, CR LF.
// A line "<tare> <net>" typed on its standard input changes the weights reported from then on.
package stubs;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Locale;

import static java.nio.charset.StandardCharsets.US_ASCII;

public class ScaleStub
{
	private static volatile String weights;

	public static void main(String[] args) throws Exception
	{
		setWeights(args[1], args[2]);
		ServerSocket server = new ServerSocket(Integer.parseInt(args[0]), 50, InetAddress.getByName("127.0.0.1"));
		System.out.println("PORT " + server.getLocalPort());
		System.out.flush();

		Thread input = new Thread(() ->
		{
			try
			{
				BufferedReader r = new BufferedReader(new InputStreamReader(System.in));
				String line;
				while ((line = r.readLine()) != null)
				{
					String[] values = line.trim().split("\\s+");
					try
					{
						setWeights(values[0], values[1]);
					}
					catch (RuntimeException e)
					{
						System.err.println("Uso: <tara> <netto>");
					}
				}
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		});
		input.setDaemon(true);
		input.start();

		while (true)
		{
			Socket client = server.accept();
			new Thread(() -> serve(client)).start();
		}
	}

	private static void setWeights(String tare, String net)
	{
		weights = format(tare) + format(net);
	}

	private static String format(String weight)
	{
		return String.format(Locale.ITALY, "%7.3f", Float.parseFloat(weight.replace(',', '.')));
	}

	private static void serve(Socket client)
	{
		try (Socket s = client; InputStream in = s.getInputStream(); OutputStream out = s.getOutputStream())
		{
			int c;
			while ((c = in.read()) >= 0)
			{
				if (c == '$')
				{
					String frame = "ST" + weights;
					out.write((frame + " ".repeat(28 - frame.length()) + "\r\n").getBytes(US_ASCII));
					out.flush();
				}
			}
		}
		catch (Exception e)
		{
			// the client went away
		}
	}
}
