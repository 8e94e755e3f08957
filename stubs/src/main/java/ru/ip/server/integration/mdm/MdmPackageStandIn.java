package ru.ip.server.integration.mdm;

/**
 * Stand-in for the package ru.ip.server.integration.mdm of the larger program, which this cut does not hold.
 * CodeExecutorConstants imports ru.ip.server.integration.mdm.* into every script, and an import of a package
 * compiles only where the package holds a type: this type is that, and nothing calls it.
 */
public final class MdmPackageStandIn {
    private MdmPackageStandIn() {
    }
}
