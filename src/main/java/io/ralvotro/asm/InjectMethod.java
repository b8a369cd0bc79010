package io.ralvotro.asm;

/**
 * The static call injected after a matched call site.
 */
public class InjectMethod {
    public int opcode;
    public String className;
    public String methodName;
    public String desc;
}
