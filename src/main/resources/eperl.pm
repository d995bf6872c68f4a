# EPerl Interpreter Support Script File
# Every jni.eperl.PerlInterpreter runs this when it starts: it holds the Perl side of the output
# redirection, and the helpers that the Java side calls.
package EPerl;

$| = 1;

# A tied handle that keeps what is printed to it.
sub TIEHANDLE { my $buffer = ''; return bless \$buffer, shift }
sub PRINT { my $buffer = shift; $$buffer .= join($, // '', @_) . ($\ // ''); return 1 }
sub PRINTF { my $buffer = shift; $$buffer .= sprintf(shift, @_); return 1 }

sub redirect { tie *STDOUT, 'EPerl'; tie *STDERR, 'EPerl' }
sub restore { untie *STDOUT; untie *STDERR }

# What was printed to the handle named STDOUT or STDERR, undef when it is not redirected.
sub buffer { my $handle = tied *{$_[0]}; return $handle ? $$handle : undef }

# The keys and values of the hash that element $index of @$array refers to.
sub slice { my ($array, $index) = @_; return %{ ${"main::$array"}[$index] } }

1;
