/**
 * Repaints the applet a few times a second while it is started, so the download progress, the
 * playback time and the slider knob move; stop() ends that, and start() may follow again.
 */
class Anim implements Runnable
{
  MuzipNS parent;
  volatile Thread animThread=null;

  Anim(MuzipNS par)
  {
    parent=par;
  }

  void start()
  {
    if(animThread!=null) return;
    animThread=new Thread(this);
    animThread.start();
  }

  void stop()
  {
    // Clearing the field is the only stop signal: run ends after its current 200 ms sleep, with no
    // interrupt.
    animThread=null;
  }

  public void run()
  {
    Thread me=Thread.currentThread();
    while(animThread==me)
    {
      try { Thread.sleep(200); } catch( InterruptedException e ) { return; }
      parent.repaint();
    }
  }
}
