/**
 * Thread subclass holding a counter; its run method does nothing.
 */
class Timer extends Thread {
    int counter = 0;
    public void run() {

    }
}
