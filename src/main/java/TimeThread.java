/**
 * Thread whose run increments a public counter once and prints the new value.
 */
class TimeThread extends Thread {
    public int counter = 0;

    public void run() {
        counter++;
        System.out.println(counter);
    }
}
