import com.adobe.fre.FREContext;
import com.adobe.fre.FREExtension;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.Map;

/**
 * The AIR host example: loads the FREExtension class named by -Dextension, initializes it, creates a
 * context and runs the -Dscript file against its functions, one call a line: `name arg ...`. Each
 * return value and each status event is printed. Runs under Robolectric through surefire, and only
 * when named with -Dtest=AirHost.
 */
@RunWith(RobolectricTestRunner.class)
public class AirHost {

    @Test
    public void run() throws Exception {
        ScriptRunner runner = new ScriptRunner();
        FREExtension extension = (FREExtension) Class.forName(System.getProperty("extension"))
                .getDeclaredConstructor().newInstance();
        extension.initialize();
        FREContext context = extension.createContext("");
        final Map<String, FREFunction> functions = context.getFunctions();
        final FREContext functionContext = context;

        runner.run(System.getProperty("script"), new ScriptRunner.LineHandler() {
            @Override
            public void handle(List<Object> words) throws Exception {
                String name = (String) words.get(0);
                FREFunction function = functions.get(name);
                if (function == null) {
                    System.out.println("no function " + name);
                    return;
                }
                FREObject[] args = new FREObject[words.size() - 1];
                for (int i = 0; i < args.length; i++) {
                    args[i] = ScriptRunner.toFREObject(words.get(i + 1));
                }
                System.out.println(name + " returned " + function.call(functionContext, args));
            }
        });

        System.out.println("> dispose");
        context.dispose();
        extension.dispose();
        ScriptRunner.runMainLooper();
    }
}
