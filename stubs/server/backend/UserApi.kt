// Stand-in for the backend's the user centre (user/*, uploadFtp, vipRealInfo/*, propertyRepairReport/findAllScore, version/latest).
package backend

class UserApi(private val b: Backend) {
}
