/*
 * Stand-in for the applet host (a browser or appletviewer), which these machines lack: puts a
 * MuzipNS of 300x190 in a Frame and is its AppletStub and AppletContext. The applet's parameters
 * come from the command line as Name=Value; the current directory is its code base and document
 * base. Nothing more: no menus, no HTML.
 */
import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.applet.AudioClip;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class AppletViewer implements AppletStub, AppletContext
{
  Map<String,String> params=new HashMap<String,String>();
  URL base;
  Frame frame;
  MuzipNS applet;

  public static void main(String args[]) throws Exception
  {
    new AppletViewer(args);
  }

  AppletViewer(String args[]) throws Exception
  {
    for(String a: args)
    {
      int eq=a.indexOf('=');
      if(eq>0) params.put(a.substring(0,eq).toLowerCase(),a.substring(eq+1));
    }
    base=new File(System.getProperty("user.dir")).toURI().toURL();

    applet=new MuzipNS();
    applet.setStub(this);
    applet.setPreferredSize(new Dimension(300,190));
    frame=new Frame("MuzipNS");
    frame.add(applet);
    frame.addWindowListener(new WindowAdapter()
    {
      public void windowClosing(WindowEvent e)
      {
        applet.stop();
        applet.destroy();
        frame.dispose();
      }
    });
    // pack makes the applet displayable, as init needs for createImage; the window is shown after
    // start so that its first paint finds the button in place.
    frame.pack();
    try
    {
      applet.init();
      applet.start();
    }
    catch( Exception e ) { e.printStackTrace(); }
    frame.setVisible(true);
  }

  // AppletStub
  public boolean isActive() { return true; }
  public URL getDocumentBase() { return base; }
  public URL getCodeBase() { return base; }
  public String getParameter(String name) { return params.get(name.toLowerCase()); }
  public AppletContext getAppletContext() { return this; }
  public void appletResize(int width,int height) { }

  // AppletContext
  public Image getImage(URL url) { return Toolkit.getDefaultToolkit().getImage(url); }
  /**
   * Only prints the URL and opens nothing, unlike a browser; MuzipNSTest looks for this line.
   */
  public void showDocument(URL url) { System.out.println("showDocument: "+url); }
  public void showDocument(URL url,String target) { showDocument(url); }
  public void showStatus(String status) { }
  public AudioClip getAudioClip(URL url) { return null; }
  public Applet getApplet(String name) { return null; }
  public Enumeration<Applet> getApplets() { return null; }
  public void setStream(String key,InputStream stream) { }
  public InputStream getStream(String key) { return null; }
  public Iterator<String> getStreamKeys() { return null; }
}
