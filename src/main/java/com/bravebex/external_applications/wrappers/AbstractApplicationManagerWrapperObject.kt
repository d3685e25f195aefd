/*
 * Defines the operations an application manager must supply: listing applications through request
 * methods that take a listener, returning results as nullable byte arrays, checking for and
 * opening apps, and handling Evry.
 */
package com.bravebex.external_applications.wrappers

abstract class AbstractApplicationManagerWrapperObject {
    abstract fun requestApplications(listener: IApplicationManagerWrapperProxy)
    abstract fun getResultArrayApplications(): ByteArray?
    abstract fun getResultArrayVRApplications(): ByteArray?
    abstract fun hasApplication(applicationId: String): Boolean
    abstract fun openApplication(packageName: String)
    /**
     * Both the package array and its entries may be null.
     */
    abstract fun requestVRApplications(
        allPackageString: Array<String?>?,
        listener: IApplicationManagerWrapperProxy
    )

    abstract fun downloadEvry()
    abstract fun hasEvry(): Boolean
    abstract fun openEvry()
    abstract fun dismiss()
    abstract fun addApplication(packageName: String)
}
