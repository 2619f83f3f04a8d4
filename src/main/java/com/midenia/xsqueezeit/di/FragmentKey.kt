/*
 * Dagger map key annotation that lets a Fragment subclass serve as the key of a multibound map,
 * kept at runtime.
 */
package com.midenia.xsqueezeit.di

import androidx.fragment.app.Fragment
import dagger.MapKey
import kotlin.annotation.AnnotationRetention
import kotlin.annotation.Retention
import kotlin.reflect.KClass

@MapKey
@Retention(AnnotationRetention.RUNTIME)
annotation class FragmentKey(val value: KClass<out Fragment>)
