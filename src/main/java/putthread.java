/**
 * quit() sets the public quit flag to true; this class never resets it.
 */
public class putthread {

        public boolean quit = false;

        public void quit(){this.quit = true;}
}
