/*
 * Tests the DataFrame helpers on a one-row frame: groupFields in each GroupMode, hasColumn, and
 * the suffix and prefix renamers. The groups deliberately name fields the frame lacks (age, zip,
 * town), which shows how each mode handles missing columns.
 */
package com.dorvinia.obda.spark.sql

import com.dorvinia.obda.spark.core.SparkGlobalConfiguration
import org.apache.spark.sql.DataFrame
import org.apache.spark.sql.types.StructType
import org.junit.Assert._
import org.junit.Test

object SqlTest {
  lazy val sql = new SparkGlobalConfiguration().sql
}

class SqlTest {
  import SqlTest.sql
  import sql.implicits._

  private val df = Seq((1, "ana", "lisbon")).toDF("id", "name", "city")
  private val groups = Array("who" -> Array("name", "age"), "where" -> Array("city"))
  private val dontDrop = Array("name", "zip")

  /** Column names, with the fields of a struct column in braces. */
  private def shape(result: DataFrame): String = result.schema.map(field => field.dataType match {
    case struct: StructType => struct.fieldNames.mkString(field.name + "{", ",", "}")
    case _ => field.name
  }).mkString(" ")

  @Test def groupFieldsDefaultsToRestrictive(): Unit = {
    val grouped = df.groupFields(groups, dontDrop)
    // By default, grouped columns leave the top level unless dontDrop lists them, so name stays
    // and city goes. Missing age and zip are skipped.
    assertEquals("id name who{name} where{city}", shape(grouped))
    assertEquals("[1,ana,[ana],[lisbon]]", grouped.head.toString)
  }

  @Test def permissiveAndLogicalModesTreatMissingFields(): Unit = {
    val groups = this.groups :+ ("ghost" -> Array("town"))
    val permissive = df.groupFields(groups, dontDrop, GroupMode.PERMISSIVE)
    // PERMISSIVE adds every missing field: zip appears with 0, and age and ghost's town appear as
    // nulls.
    assertEquals("id name zip who{name,age} where{city} ghost{town}", shape(permissive))
    assertEquals("[1,ana,0,[ana,null],[lisbon],[null]]", permissive.head.toString)
    // LOGICAL leaves out missing fields and the all-missing ghost group, giving the same shape as
    // the default.
    assertEquals("id name who{name} where{city}", shape(df.groupFields(groups, dontDrop, GroupMode.LOGICAL)))
  }

  @Test def hasColumn(): Unit = {
    assertTrue(df.hasColumn("city"))
    assertFalse(df.hasColumn("town"))
  }

  @Test def renamesEveryColumn(): Unit = {
    assertEquals(Seq("id_x", "name_x", "city_x"), df.suffixColumns("x").columns.toSeq)
    assertEquals(Seq("p_id", "p_name", "p_city"), df.preffixColumns("p").columns.toSeq)
  }

  @Test def renamesListedColumnsOnly(): Unit = {
    // With a column list, only the listed columns are renamed; the others keep their names.
    assertEquals(Seq("id", "name_x", "city"), df.suffixColumns("x", Array("name")).columns.toSeq)
    assertEquals(Seq("p_id", "name", "city"), df.preffixColumns("p", Array("id")).columns.toSeq)
  }
}
