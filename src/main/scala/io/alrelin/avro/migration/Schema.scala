/*
 * Bundles an avro4s encoder and decoder under a name refined to letters, digits, '-', '_' and '.',
 * and derives a subject string from it.
 */
package io.alrelin.avro.migration

import com.sksamuel.avro4s.{Decoder as AvroDecoder, Encoder as AvroEncoder}
import eu.timepit.refined.api.Refined
import eu.timepit.refined.string.MatchesRegex
import io.alrelin.avro.migration.Schema.SchemaName
import zio.prelude.Subtype

final case class Schema[A](schemaName: SchemaName, encoder: AvroEncoder[A], decoder: AvroDecoder[A]):
  /**
   * A schema name "orders" gives the subject "orders-value".
   */
  def subject: String = s"$schemaName-value"

object Schema:
  type SchemaNameConstraint = MatchesRegex["""[a-zA-Z0-9-_.]+"""]
  object SchemaName extends Subtype[Refined[String, SchemaNameConstraint]]
  type SchemaName = SchemaName.Type
