/*
 * Keeps in-memory registries of providers keyed by sikkaId, with sorted copies of them and
 * case-insensitive substring searches over providers and connections. addFoundProvider writes to
 * both foundProviders and allProviders, while addProvider and addPreferredProviderUser each fill
 * one map. Getters copy map values into new lists, so sorting or changing a returned list leaves
 * the maps unchanged. searchProviderUser combines the preferred and all-provider views, each
 * sorted by distance.
 */
package com.cysalin.manager

import com.cysalin.model.Connection
import com.cysalin.model.Person
import com.cysalin.model.ProviderV3
import com.cysalin.utils.isNotNullAndNotEmpty
import com.cysalin.utils.listToString
import java.util.Collections

object UserManager {

    val foundProviders: HashMap<String, ProviderV3> = HashMap()
    val preferredProviders: HashMap<String, ProviderV3> = HashMap()
    /**
     * Filled by both addProvider and addFoundProvider, and untouched by deleteProviderUser, so
     * getProviderById can still return a provider that getProviderUserById no longer finds.
     */
    private val allProviders: HashMap<String, ProviderV3> = HashMap()
    private val connections: HashMap<String, Person> = HashMap()

    fun clear() {
    }

    fun getAllFoundProviders(): MutableList<ProviderV3> {
        return foundProviders.map { it.value }.toMutableList()
    }

    fun getAllPreferredProviderUsers(): MutableList<ProviderV3> {
        return ArrayList(preferredProviders.values)
    }

    fun getProviderUsersByDistance(): MutableList<ProviderV3> {
        val providerUsers = ArrayList(getAllProviders())

        // Every provider needs a non-null location distance, because DistanceComparator applies !!
        // to both sides and throws otherwise.
        Collections.sort(providerUsers, DistanceComparator())

        return providerUsers
    }

    fun getPreferredUsersByDistance(): MutableList<ProviderV3> {
        val providerUsers: MutableList<ProviderV3> = ArrayList(getAllPreferredProviderUsers())

        Collections.sort(providerUsers, DistanceComparator())
        // Collections.sort is stable, so this second pass moves preferred providers ahead and
        // keeps distance order within each group: distances B 2 (not preferred), A 5 (preferred),
        // C 9 (preferred) become A, C, B.
        Collections.sort(providerUsers, PreferredComparator())

        return providerUsers
    }

    /**
     * Clears the three provider maps, but the connections map is left as it is.
     */
    fun deleteInstanceData(){
        foundProviders.clear()
        preferredProviders.clear()
        allProviders.clear()
    }

    /**
     * Leaves preferredProviders intact, unlike deleteInstanceData.
     */
    fun deleteAllProviders() {
        allProviders.clear()
        foundProviders.clear()
    }

    fun getAllProviders(): MutableList<ProviderV3> {
        return ArrayList(allProviders.values)
    }

    fun getProviderUserById(id: String): ProviderV3? {
        return foundProviders[id]
    }

    fun addFoundProvider(provider: ProviderV3) {
        // A provider with a null sikkaId goes into neither map.
        provider.sikkaId?.let {
            foundProviders[it] = provider
            addProvider(provider)
        }
    }

    fun addProvider(provider: ProviderV3) {
        provider.sikkaId?.let {
            allProviders[it] = provider
        }
    }

    fun deleteProviderUser(provider: ProviderV3) {
        foundProviders.remove(provider.sikkaId)
    }

    fun deleteAllPreferredProviderUsers() {
        getAllProviders().removeAll(getAllProviders())
        preferredProviders.clear()
    }

    fun addPreferredProviderUser(provider: ProviderV3) {
        provider.sikkaId?.let { preferredProviders[it] = provider }
    }

    fun deletePreferredProviderUser(provider: ProviderV3) {
        preferredProviders.remove(provider.sikkaId)
    }


    /**
     * Search providers by Name or specialty
     * checks if the search term is contained inside any name or specialty (Substring)
     * case Insensitive
     * searches preferred providers and all providers, each sorted by distance; the combined result is reversed
     */
    fun searchProviderUser(searchTerm: String): List<ProviderV3> {
        val filteredProviders = ArrayList<ProviderV3>()
        val filterDataList = ArrayList<ProviderV3>()
        filterDataList.addAll(getPreferredUsersByDistance())
        // A provider that is both preferred and in allProviders is listed twice, so it can appear
        // twice in the result.
        filterDataList.addAll(getProviderUsersByDistance())
        // An empty term matches every entry, because listToString's result is never null and
        // contains("") is true.
        val lowerCaseTerm = searchTerm.toLowerCase()
        // An entry matches when its first name, last name, practice name or joined specialties,
        // each lowercased and trimmed, contains the term.
        filterDataList.forEach { providerUser ->
            if (providerUser.firstName?.toLowerCase()?.trim { it <= ' ' }
                    ?.contains(lowerCaseTerm) == true || providerUser.lastName?.toLowerCase()?.trim { it <= ' ' }
                    ?.contains(lowerCaseTerm) == true || providerUser.practiceName?.toLowerCase()?.trim { it <= ' ' }
                    ?.contains(lowerCaseTerm) == true || listToString(providerUser.specialties).toLowerCase().trim { it <= ' ' }.contains(lowerCaseTerm)
            ) {
                filteredProviders.add(providerUser)
            }
        }
        // After reversal the result begins with the farthest matches from all providers and ends
        // with the preferred matches.
        Collections.reverse(filteredProviders)
        return filteredProviders
    }

    fun getProviderById(id: String): ProviderV3? {
        return allProviders[id]
    }

    fun searchConnections(searchTerm: String, connections: List<Connection>?): List<Connection> {
        val filteredPersons = ArrayList<Connection>()
        val lowerCaseTerm = searchTerm.toLowerCase()
        // A null list yields an empty result.
        connections?.let {
            for (person in connections) {
                // Connections with a null or empty displayName are never matched, even by an empty
                // term.
                if (isNotNullAndNotEmpty(person.displayName) && person.displayName?.toLowerCase()?.trim { it <= ' ' }?.contains(
                        lowerCaseTerm
                    ) == true
                ) {
                    filteredPersons.add(person)
                }
            }
        }

        return filteredPersons
    }

    private class DistanceComparator : Comparator<ProviderV3> {
        override fun compare(lhs: ProviderV3, rhs: ProviderV3): Int {
            // Equal distances compare as 0, which lets the stable sort keep their current order.
            return if (lhs.location?.distance!! < rhs.location?.distance!!) -1 else if (lhs.location?.distance == rhs.location?.distance) 0 else 1
        }
    }

    private class PreferredComparator : Comparator<ProviderV3> {
        override fun compare(lhs: ProviderV3, rhs: ProviderV3): Int {
            // A provider counts as preferred if it is a Sikka doctor or a user.
            val isLhsPreferred: Boolean = lhs.isSikkaDoctor || lhs.isUser
            val isRhsPreferred: Boolean = rhs.isSikkaDoctor || rhs.isUser
            if (isLhsPreferred && !isRhsPreferred) {
                return -1
            } else if (!isLhsPreferred && isRhsPreferred) {
                return 1
            }
            return 0
        }
    }
}
