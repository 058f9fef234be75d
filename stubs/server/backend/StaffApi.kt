// Stand-in for the backend's staff and roles (propertyRole/*, propertyVillage/*Worker*, roleAndRepair).
package backend

class StaffApi(private val b: Backend) {
}
