// Stand-in for the backend's repair reports and repair types (propertyRepairReport/*, propertyRepair, propertyVillage/*Repair*).
package backend

class RepairApi(private val b: Backend) {
}
