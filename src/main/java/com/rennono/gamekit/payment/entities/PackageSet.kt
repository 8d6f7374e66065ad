/*
 * Groups the package, country and channel lists into one mutable holder.
 */
package com.rennono.gamekit.payment.entities

data class PackageSet(var packageList: MutableList<PaymentPackage>,
                      var countryList: MutableList<PayCountry>,
                      var channelList: MutableList<PayChannel>)
