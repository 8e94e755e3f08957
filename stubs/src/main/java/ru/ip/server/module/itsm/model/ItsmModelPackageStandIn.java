package ru.ip.server.module.itsm.model;

/**
 * Stand-in for the package ru.ip.server.module.itsm.model of the larger program, which this cut does not hold.
 * CodeExecutorConstants imports ru.ip.server.module.itsm.model.* into every script, and an import of a package
 * compiles only where the package holds a type: this type is that, and nothing calls it.
 */
public final class ItsmModelPackageStandIn {
    private ItsmModelPackageStandIn() {
    }
}
