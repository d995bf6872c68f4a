# The module that the jni.eperl tests load and call.
package Foo;
use strict;
use warnings;
use Exporter 'import';
our @EXPORT = qw(Foobar Bar Foo DoubleFoo AddInts AddFloats ArrayFoo);

sub Foobar { print "Invoked subroutine Foobar in package Foo\n" }
sub Bar { print "Invoked subroutine Bar\n"; return "Hello Java, from Foo::Bar" }
sub Foo { return $_[0] }
sub DoubleFoo { return $_[0] . $_[1] }
sub AddInts { return $_[0] + $_[1] }
sub AddFloats { return $_[0] + $_[1] }
sub ArrayFoo { return @_ }

1;
