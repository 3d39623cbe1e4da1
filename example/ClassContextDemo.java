import java.io.FileInputStream;
import java.io.IOException;
import java.util.Arrays;

/** Prints getClassContext() for an exception made by Maker, called from main, and for one the JDK throws. */
public class ClassContextDemo {

    static class Maker {
        static Exception make() {
            return new Exception("made by Maker");
        }
    }

    public static void main(String[] args) {
        print(Maker.make());
        try {
            new FileInputStream("no-such-file").close();
        } catch (IOException e) {
            print(e);
        }
    }

    static void print(Exception e) {
        System.out.println(e + "\n  created by: " + Arrays.toString(e.getClassContext()));
    }
}
