/*
 * Holds one dashboard card's count, title and icon resource id for DashboardAdapter.
 */
package com.pririrex.profilimebakanlar.models

class FollowerDataItemModel(var count: Int = 0, var title: String? = null, var icon: Int = 0)
