package stubs;

import static net.bytebuddy.matcher.ElementMatchers.named;
import static net.bytebuddy.matcher.ElementMatchers.none;

import java.lang.instrument.Instrumentation;

import net.bytebuddy.agent.builder.AgentBuilder;
import net.bytebuddy.asm.Advice;

/**
 * Stand-in for the boot class path that Java 8 had. Elasticsearch 1.x reads it when JvmInfo loads,
 * and Java 9+ throws instead, so neither its client nor a node starts. This agent makes
 * RuntimeMXBean.getBootClassPath() return an empty string.
 */
public class BootClassPathAgent {
	public static void premain(String args, Instrumentation inst) {
		new AgentBuilder.Default().ignore(none()).with(AgentBuilder.RedefinitionStrategy.RETRANSFORMATION)
				.disableClassFormatChanges().type(named("sun.management.RuntimeImpl"))
				.transform((builder, type, loader, module, domain) -> builder
						.visit(Advice.to(BootClassPathAgent.class).on(named("getBootClassPath"))))
				.installOn(inst);
	}

	@Advice.OnMethodEnter(skipOn = Advice.OnNonDefaultValue.class)
	static boolean enter() {
		return true;
	}

	@Advice.OnMethodExit
	static void exit(@Advice.Return(readOnly = false) String value) {
		value = "";
	}
}
