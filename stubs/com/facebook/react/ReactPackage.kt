// Stand-in for React Native's ReactPackage (React Native's native libraries do not load on the JVM):
// a package of native modules. Autolinking lists none for this app.
package com.facebook.react

interface ReactPackage
