import com.cytetro.lassopro.*;
import engine.Engine;

/**
 * The README's example: a tag module whose [hello] tag greets each of its parameters, and the
 * host's part (loading the module and running the tag), played by the engine stand-in.
 */
public class HelloTag extends LassoTagModule
{
	public static void main(String[] args) throws Exception
	{
		Engine.load();
		Engine.register(new HelloTag());
		for (int i = 0; i < args.length; i++)
			Engine.add("params", "", args[i]);
		int status = Engine.runTag("hello");
		if (Engine.get("output") != null)
			System.out.print(Engine.get("output"));
		System.out.println("status " + status);
	}

	public void registerLassoModule()
	{
		registerTagModule("hello", "", "hello", FLAG_SUBSTITUTION, "1.0");
	}

	public int hello(LassoCall lasso, int action)
	{
		IntValue count = new IntValue();
		LassoValue param = new LassoValue();
		lasso.getTagParamCount(count);
		for (int i = 0; i < count.intValue(); i++) {
			lasso.getTagParam(i, param);
			lasso.outputTagData("Hello, " + param.data() + "!\n");
		}
		return 0;
	}
}
